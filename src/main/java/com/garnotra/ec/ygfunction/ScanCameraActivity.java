/*
 * Runs a portrait camera screen that reads dot or QR codes through the camera handled by the base
 * activity and hands a recognized code back to the caller. On a result it plays the stored sound
 * and vibration settings, returns url, title, dotSeq and displayOrientation as extras with
 * RESULT_OK, and finishes. On API 23 and above each resume checks four permissions; if any is
 * missing it opens PermissionActivity, and the camera is initialized again once that screen
 * returns. The flashOn flag is shared by the button, the hint, pause and resume: it tracks what
 * the user chose, not whether the torch is lit. Timers run background tasks that post every view
 * change back to the UI thread.
 */
package com.garnotra.ec.ygfunction;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.eldazo.scanm.common.util.CommonUtil;
import com.eldazo.scanm.common.util.Credentials;
import com.eldazo.scanm.controller.ScanMBaseActivity;
import com.eldazo.scanm.domain.DotObject;
import com.garnotra.ec.R;

import java.util.Timer;
import java.util.TimerTask;

public class ScanCameraActivity extends ScanMBaseActivity implements View.OnClickListener {
    /**
     * Shown in turn by startTipRotation, one every six seconds, wrapping to the first after the
     * last.
     */
    static String[] tips = {
            "Acme 굿즈 제품과 10cm 정도의 거리에서 수평을 유지한 후 스캔해 주세요.",
            "앞, 뒤로 천천히 움직이시면 보다 쉽게 인식됩니다.",
            "초점이 맞았는지 확인해 주세요.",
            "휴대폰 기종 및 카메라 상태에 따라 인식의 차이가 있을 수 있습니다."};
    Timer tipTimer;
    Timer topHelperTimer;
    private TextView tipView;
    private TextView topHelperText;
    private ImageButton flashButton;
    /**
     * The same four permissions PermissionActivity asks for; hasAllPermissions checks them all.
     */
    private String[] requiredPermissions = {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION"};
    /**
     * Set when the instance is created: true only when Credentials.isFlashStartOn equals "Y".
     */
    private boolean flashOn = Credentials.isFlashStartOn.equals("Y");
    /**
     * Read and advanced only inside runnables posted to the UI thread, so the tip updates do not
     * race each other.
     */
    int tipIndex = 0;

    private void showFlashHint() {
        final LinearLayout hintContainer = findViewById(R.id.flashHintLayout);
        ImageView hintImage = findViewById(R.id.flashHintImage);
        TextView hintText = findViewById(R.id.flashHintText);
        // The hint shows the state just switched to, since toggleFlash updates flashOn before
        // calling this.
        if (flashOn) {
            hintImage.setImageResource(R.drawable.flash_on_hint_icon);
            hintText.setText(R.string.flashOnHint);
        } else {
            hintImage.setImageResource(R.drawable.flash_off_hint_icon);
            hintText.setText(R.string.flashOffHint);
        }
        hintContainer.setAlpha(1.0f);
        hintContainer.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.flash_hint_animation);
        animation.reset();
        // Clearing first restarts the animation from the beginning when the torch is toggled again
        // while a hint is still showing.
        hintContainer.clearAnimation();
        hintContainer.startAnimation(animation);
        TimerTask hideTimerTask = new TimerTask() {

            public void run() {
                ScanCameraActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        hintContainer.setVisibility(View.GONE);
                    }
                });
            }
        };
        Timer timer = new Timer();
        // Hides the hint after 2000 ms. TimerTask runs on a background thread, which is why the
        // hide is posted through runOnUiThread.
        timer.schedule(hideTimerTask, 2000);
    }

    private boolean toggleFlash() {
        try {
            // Returns true after switching the torch, and false when the torch is unsupported (a
            // message is shown) or the call throws.
            if (mCamera.isTorchSupported()) {
                if (flashOn) {
                    mCamera.setTorch(false);
                    flashButton.setImageResource(R.drawable.flash_button_off);
                    flashOn = false;
                } else {
                    mCamera.setTorch(true);
                    flashButton.setImageResource(R.drawable.flash_button_on);
                    flashOn = true;
                }
                // Saves the new state under "isDotCameraFlash" after every successful toggle.
                CommonUtil.setReaderBoolean(mContext, "isDotCameraFlash", flashOn);
                showFlashHint();
                return true;
            }
            String alertMsg = getString(R.string.torchNotSupported);
            CommonUtil.showMsg(mContext, "", alertMsg);
            return false;

        } catch (Exception e) {
            Log.e("cameraFlashHandler Err", e.toString());
            return false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean hasAllPermissions() {
        boolean hasAllPermission = true;
        // Checks every permission without stopping early; one missing permission is enough to
        // return false.
        for (String permission : requiredPermissions) {
            if (checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                hasAllPermission = false;
            }
        }
        return hasAllPermission;
    }

    private void startTipRotation() {
        tipView = findViewById(R.id.tipText);
        TimerTask tipRotation = new TimerTask() {

            public void run() {
                ScanCameraActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        tipView.setText(tips[tipIndex]);
                        tipView.setVisibility(View.VISIBLE);
                        tipView.setAlpha(1.0f);
                        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.tip_animation);
                        animation.reset();
                        tipView.clearAnimation();
                        tipView.startAnimation(animation);
                        TimerTask hideTimerTask = new TimerTask() {
                            public void run() {
                                ScanCameraActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        tipView.setVisibility(View.GONE);
                                    }
                                });
                            }
                        };
                        Timer timer = new Timer();
                        // Each tip is hidden 4000 ms after it appears, and the rotation period is
                        // 6000 ms, leaving a two-second gap before the next tip.
                        timer.schedule(hideTimerTask, 4000);
                        tipIndex++;
                        // Wraps the index. With four tips it runs 0, 1, 2, 3, 0, so a full cycle
                        // takes 24 seconds.
                        if (tipIndex == tips.length) {
                            tipIndex = 0;
                        }
                    }
                });
            }
        };
        this.tipTimer = new Timer();
        // The delay of 0 shows the first tip at once.
        this.tipTimer.schedule(tipRotation, 0, 6000);
    }

    private void startTopHelperMessage() {
        TimerTask helperMessageTimer = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            topHelperText.setVisibility(View.GONE);
                            // The first run, after 3000 ms, hides the helper text and cancels its
                            // own timer, so the 3000 ms period does not hide it again.
                            topHelperTimer.cancel();
                            topHelperTimer.purge();
                        } catch (Exception e) {
                            Log.e("ScanCameraActivity", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> startTopHelperMessage : " + e.getMessage());
                        }
                    }
                });
            }
        };
        topHelperTimer = new Timer();
        topHelperTimer.schedule(helperMessageTimer, 3000, 3000);
    }

    @Override
    public void activateSpinner(final boolean show) {
        final FrameLayout spinner = findViewById(R.id.spinnerLayout);
        // The view is looked up on the calling thread, but its visibility changes only on the UI
        // thread, so this can be called from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if (show) {
                    spinner.setVisibility(View.VISIBLE);
                    findViewById(R.id.spinnerImage).setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.spinner_animation));
                } else {
                    spinner.setVisibility(View.GONE);
                }
            }
        });
        super.activateSpinner(show);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs when PermissionActivity closes, whatever the result code, so the camera is set up
        // again after the permission requests.
        if (requestCode == REQUEST_PERMISSION) {
            initializeCamera();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClick(View view) {
        try {
            if (view != null) {
                if (view.getId() == R.id.flashButton) {
                    toggleFlash();
                }
            }
        } catch (Exception e) {
            Log.e("ScanCameraActivity", "onClick", e);
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle bundle) {
        // The orientation is fixed before super.onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(bundle);
        mActivity = this;
        mContext = this;
        // The reader type is set before initializeCamera.
        setCameraReaderMask(Credentials.READER_TYPE.DotOrQR);
        setContentView(R.layout.scan_camera_activity);
        initializeCamera();
        this.flashButton = findViewById(R.id.flashButton);
        if (this.flashButton != null) {
            this.flashButton.setOnClickListener(this);
        }
        View view = findViewById(R.id.focusArea);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Tapping the focus area asks the camera to focus on the center.
                    mCamera.triggerCenterFocus();
                }
            });
        }
        topHelperText = findViewById(R.id.topHelperText);
        // Starts the rotation only if this instance has no tip timer yet.
        if (tipTimer == null) {
            startTipRotation();
        }
        startTopHelperMessage();
    }

    public void onPause() {
        super.onPause();
        // Only the torch is switched off. flashOn stays true, so onResume lights it again.
        if (mCamera != null && flashOn) {
            mCamera.setTorch(false);
            flashButton.setImageResource(R.drawable.flash_button_off);
        }
    }

    public void onResume() {
        super.onResume();
        // The scan state is reset on every resume, including the return from the permission
        // screen.
        initializeScanResult();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // While any permission is missing, the permission screen is opened and the torch is
            // not restored on this pass.
            if (!hasAllPermissions()) {
                startActivityForResult(new Intent(this, PermissionActivity.class), REQUEST_PERMISSION);
            } else if (flashOn) {
                mCamera.setTorch(true);
                flashButton.setImageResource(R.drawable.flash_button_on);
            }
        } else if (flashOn) {
            mCamera.setTorch(true);
            flashButton.setImageResource(R.drawable.flash_button_on);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further tip and helper-message runs after the activity is destroyed.
        tipTimer.cancel();
        topHelperTimer.cancel();
    }

    public void scanResult(DotObject dotObject) {
        Log.e("ScanCameraActivity", dotObject.getRecogType() + ": " + dotObject.getServiceTarget());
        // Sound and vibration follow the stored reader settings, which default to on.
        CommonUtil.makeSound(mContext, CommonUtil.getReaderBoolean(mContext, "SoundAlarm", true), CommonUtil.getReaderBoolean(mContext, "VibrateAlarm", true));
        Intent intent = new Intent();
        intent.putExtra("url", dotObject.getServiceTarget());
        intent.putExtra("title", dotObject.getDotTitle());
        intent.putExtra("dotSeq", dotObject.getDotSeq());
        intent.putExtra("displayOrientation", dotObject.getDisplayOrientation());
        // The caller reads these extras from the result; the screen closes right after.
        setResult(RESULT_OK, intent);
        finish();
    }

    public void unknownEffect() {
        super.unknownEffect();
        final FrameLayout unknownFrame = findViewById(R.id.unknownLayout);
        if (unknownFrame != null) {
            unknownFrame.setAlpha(1.0f);
            unknownFrame.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.unknown_animation);
            animation.reset();
            unknownFrame.clearAnimation();
            unknownFrame.startAnimation(animation);
            // After 5000 ms the overlay is hidden and the scan result is reset, so scanning
            // continues after an unrecognized read.
            TimerTask hideTimerTask = new TimerTask() {
                public void run() {
                    ScanCameraActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            unknownFrame.setVisibility(View.GONE);
                            ScanCameraActivity.this.initializeScanResult();
                        }
                    });
                }
            };
            Timer timer = new Timer();
            timer.schedule(hideTimerTask, 5000);
        }
    }

    @Override
    public void initializeCamera() {
        // Only delegates to the base implementation; onCreate and onActivityResult both call it.
        super.initializeCamera();
    }
}
