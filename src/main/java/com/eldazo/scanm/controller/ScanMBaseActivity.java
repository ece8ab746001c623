/*
 * Base activity that turns camera frames and microphone audio into scan results. Camera frames
 * first go through optional QR decoding and then the video reader, audio buffers go through the
 * audio reader, and both readers report to handleReadResults. That method drops excluded, repeated
 * and blocked codes, loads the code's info from local storage or the server, may offer an offline
 * content download, and then fills the shared dotObject in showDotResult or sendQrResult before
 * passing it to scanResult. The flags resultHandled and lastReadResult and the qrString text
 * decide how many results get through; initCameraReader, resumeReaders and initializeScanResult
 * reset them. Subclasses start reading with initializeCamera or onSoundScanStartListener and
 * override the empty hooks to react.
 */
package com.eldazo.scanm.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.talbemex.dms.helpers.audiohelper.AudioHelper;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ImageFrame;
import com.talbemex.dms.readers.ImageFrameStorage;
import com.talbemex.dms.readers.Manager;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.StatusListenerInterface;
import com.talbemex.dms.readers.audio.AudioCaptureReader;
import com.talbemex.dms.readers.image.CaptureFormat;
import com.talbemex.dms.readers.image.ImageReader;
import com.talbemex.dms.readers.image.VideoCaptureReader;
import com.talbemex.dms.resolver.Resolver;
import com.google.zxing.Result;
import com.eldazo.scanm.R;
import com.eldazo.scanm.common.util.CommonUtil;
import com.eldazo.scanm.common.util.Credentials;
import com.eldazo.scanm.common.util.DateUtil;
import com.eldazo.scanm.common.util.FileUtilities;
import com.eldazo.scanm.common.util.QrUtils;
import com.eldazo.scanm.common.util.ScanLogWrite;
import com.eldazo.scanm.common.util.StringUtil;
import com.eldazo.scanm.common.util.YuvHelper;
import com.eldazo.scanm.common.widget.orientation.LevelPreferences;
import com.eldazo.scanm.common.widget.orientation.Orientation;
import com.eldazo.scanm.common.widget.orientation.OrientationProvider;
import com.eldazo.scanm.common.widget.orientation.Provider;
import com.eldazo.scanm.domain.ApiResult;
import com.eldazo.scanm.domain.DotObject;
import com.eldazo.scanm.domain.ResultMap;
import com.eldazo.scanm.domain.StatusObject;
import com.eldazo.scanm.service.ScannerApiBO;
import com.eldazo.scanm.service.wrapper.camera.CameraHelper;
import com.eldazo.scanm.service.wrapper.camera.CameraHelperAdaptive;
import com.eldazo.scanm.service.wrapper.listener.AlertConfirmListener;
import com.eldazo.scanm.service.wrapper.listener.DataSyncListener;
import com.eldazo.scanm.service.wrapper.listener.DownloadAsyncListener;
import com.eldazo.scanm.service.wrapper.listener.OrientationListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Base scanning activity. It wires the Talbemex camera and audio readers and optional QR decoding.
 * Each accepted read becomes a DotObject that is handed to scanResult. Subclasses supply behaviour
 * through the empty hooks: scanResult, activateSpinner, unknownEffect, blockUnknownEffect,
 * onStatus and cameraInitSettingCallback.
 */
public class ScanMBaseActivity extends Activity implements OrientationListener {


    /**
     * Request codes for the permission and preference screens; onActivityResult tests for both.
     */
    public static final int REQUEST_PREFERENCES = 2;
    public static final int REQUEST_PERMISSION = 1;
    /**
     * Latest orientation from onOrientationChanged, passed to ScanLogWrite when a read is logged.
     */
    private Orientation orientation;
    /**
     * Screen-bright wake lock that resumeReaders creates and acquires and onPause releases.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Both are set to this in onCreate and onSoundScanStartListener, and helpers, dialogs and
     * toasts use them as activity and context.
     */
    public Activity mActivity = null;
    public Context mContext = null;


    public static String HISTORY_FOLDER = "History";
    /**
     * Folder under getFilesDir(); downloadOfflineContent stores offline content in
     * CONTENT_FOLDER/<dotSeq>.
     */
    public static String CONTENT_FOLDER = "contents";


    /**
     * Holds camera frames keyed by payload string. showDotResult stores the frame of a read, and
     * saveScanHistoryAsync removes it again to build the history thumbnail.
     */
    public ImageFrameStorage mFrameStorage = new ImageFrameStorage();
    public int BADGE_POSITION = 3;
    // READERS
    public Resolver mResolver = null;
    public AudioHelper mAudioHelper = null;
    public ImageReader mImageReader;
    public VideoCaptureReader mCameraReader;
    /**
     * Set by initCameraReader and dropped in releaseReaders. Its rotation feeds thumbnails and log
     * rotation, and its zoom range feeds cameraInitSettingCallback.
     */
    public CameraHelper mCamera;
    // TALBEMEX RECOGNITION UI ELEMENTS
    public TextView mScanningMsg = null;
    // TOGGLE ACTION
    private HashMap<Integer, Integer> toggleCounts = new HashMap<>();


    /**
     * Audio reader, created on demand by {@link #initAudioReader()}.
     */

    private AudioCaptureReader audioCaptureReader = null;

    /**
     * Resolution only runs for symbologies other than Image/Audio Talbemex, and only while this is
     * true.
     */
    private boolean resolveEnabled = false;
    /**
     * Set once a read passes the early checks in handleReadResults, and while it is true every
     * later read is dropped. initCameraReader, resumeReaders and initializeScanResult reset it,
     * and so does sendQrResult when no dot id is present yet.
     */
    private boolean resultHandled = false;
    /**
     * When true, showDotResult rewrites serviceTarget for TOGGLE and LANG_BRANCH actions before
     * saving history. When false, the target is kept as loaded.
     */
    public boolean isScanResultDirect = true;

    /**
     * Receives image recognition status, and a non-null ImageRec_Status shows a temporary failure
     * message. It is built in onCreate when the permission is already held, otherwise in
     * initCameraReader.
     */
    private StatusListenerInterface statusListener = null;
    /**
     * Both lists hold only CAMERA; hasCameraPermissions chooses between them by
     * useFallbackPermissions.
     */
    private String[] cameraPermissions  = new String[]{Manifest.permission.CAMERA};
    private String[] cameraPermissionsFallback  = new String[]{Manifest.permission.CAMERA};




    /**
     * When true, showDotResult calls saveScanHistoryAsync for each delivered dot.
     */
    public boolean isScanHistoryUse = false;
    /**
     * True means preview frames skip QR decoding; setCameraReaderMask clears it for DotOrQR and
     * DotAndQR.
     */
    private boolean qrDecodeOff = true;
    /**
     * In DotAndQR mode scanResult fires only once both a dot and a QR text are present, whichever
     * arrives second.
     */
    private boolean dotAndQr = false;
    /**
     * Last QR text. onPreviewFrame compares against it to drop repeats, and it becomes the QR part
     * of the delivered result.
     */
    public String qrString = "";
    /**
     * First payload read after a reset; later reads with the same payload string are ignored.
     */
    public ReadResult lastReadResult = null;
    public String lastPayloadDot = "";
    /**
     * Payload strings that handleReadResults ignores before any other check.
     */
    public String[] alExceptionDot = new String[] { };
    /**
     * Result object that showDotResult or sendQrResult fills and passes to scanResult; each reset
     * replaces it with a new one.
     */
    private DotObject dotObject = null;

    private OrientationProvider orientationProvider;

    private boolean useFallbackPermissions = false;


    public int xPosition;


    /**
     * initializeCamera sets this. The first preview frame that sees a maximum zoom above 0 calls
     * cameraInitSettingCallback and clears it, so zoom is applied once per initialisation.
     */
    private boolean zoomPending = true;
    /**
     * A zoomPercent of 0 leaves the zoom unchanged. Mode "R" treats the value as a percentage of
     * the maximum zoom, and "S" treats it as an absolute zoom step.
     */
    private int zoomPercent = 0;
    private String zoomMode = "R";


    private static ScanMBaseActivity instance = null;

    /**
     * Initialize the audio reader. This method uses {@link ContextCompat} to determine if the
     * {@link Manifest.permission#RECORD_AUDIO} permission has been granted and does nothing
     * otherwise.
     *
     */


    private void initAudioReader() {

        // Without RECORD_AUDIO nothing is created, so mAudioHelper can stay null and
        // onSoundScanStartListener then skips starting it.
        int hasRecordAudioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        if (hasRecordAudioPermission == PackageManager.PERMISSION_GRANTED) {

            // Remove existing audio reader if symbologies are not found in the current mask.
            if (audioCaptureReader != null &&
                    BaseReader.All_Audio_Readers != audioCaptureReader.getActiveSymbologies()) {
                // Releasing the reader and setting it to null makes the creation step below build
                // a fresh reader with the full audio mask.
                audioCaptureReader.release();
                audioCaptureReader = null;
            }

            // The helper is built once and outlives reader rebuilds. Its callback reads
            // audioCaptureReader at call time, so buffers go to the current reader, or nowhere
            // while none exists.
            if (mAudioHelper == null) {
                mAudioHelper = new AudioHelper() {
                    @Override
                    public void onAudioBuffer(ByteBuffer buffer) {
                        if (audioCaptureReader != null) {
                            try {
                                // A buffer that fails is printed and dropped, and capture
                                // continues with the next buffer.
                                audioCaptureReader.processAudioSamples(buffer);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    }
                };
            }

            // Create audio reader
            if (audioCaptureReader == null) {
                try {
                    // Audio Talbemex symbology mask
                    int mask = BaseReader.All_Audio_Readers;
                    // The helper must exist before this line because the reader takes its sample
                    // rate and channel count from it.
                    audioCaptureReader = new AudioCaptureReader(mask, null,  mAudioHelper.getSampleRate(), mAudioHelper.getNumChannels()) {



                        @Override
                        public void onError(ReaderError error) {
                        }

                        @Override
                        public void onRead(@NonNull List<ReadResult> list) {

                            // listCapture is false because audio results carry no camera frame to
                            // store.
                            handleReadResults(list, false);
                        }


                    };
                } catch (ReaderException e) {
                    // On failure the field stays null, so the next initAudioReader call tries
                    // again.
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Writes one DOT_SCAN_HISTORY row holding the dot's fields, the scan time as yyyyMMddHHmmss
     * and a Base64 PNG thumbnail. The new thread only posts the work to the main looper with no
     * delay, so the body itself runs on the main thread. Any exception is logged and ends the
     * save.
     */
    private void saveScanHistoryAsync(final Payload payload, final int dotSeq, final String title, final String desc, final @NonNull String serviceTarget, final @Nullable String readYn, final String contentTy, final String actionTy, final String fileConnectUri, final String displayOrientation, final String odroidSignalYn, final String fileName) {
        new Thread( new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ScannerApiBO bo   = new ScannerApiBO(mActivity, mContext);
                            // removeFrame takes the stored frame out, so a payload's frame serves
                            // one history entry. When no frame is stored, no thumbnail is drawn.
                            ImageFrame   frame = mFrameStorage.removeFrame(payload.getPayloadString());
                            Bitmap bitmap = null;
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                            // A thumbnail needs a title, a stored frame and a live camera for the
                            // rotation. Without them nothing is written to baos, and the thumbnail
                            // field holds the encoding of no bytes.
                            if (title != null && frame != null && mCamera!=null) {
                                // Camera rotation minus display rotation in degrees, from 0 to 270.
                                // For example, a camera at 90 with display rotation 2 gives
                                // (90 - 180 + 360) % 360 = 270.
                                int cameraRotation = (mCamera.getCameraRotation() - getWindowManager().getDefaultDisplay().getRotation() * 90 + 360) % 360;
                                // The frame bytes are decoded as NV21 and turned upright by
                                // cameraRotation before the crop below.
                                bitmap = new YuvHelper(mContext).yuvFrameToBitmap(frame.getImageBuffer(), frame.getImageDimensions(), android.graphics.ImageFormat.NV21, cameraRotation);
                                if(bitmap != null){
                                    // Crops a centred square from the frame. A 640x480 frame at
                                    // rotation 90 is a 480x640 bitmap: min 480, x = 0, y = 80. At
                                    // rotation 0 it stays 640x480: x = 80.
                                    int min = Math.min(bitmap.getWidth(), bitmap.getHeight());
                                    int x = 0;
                                    int y = 0;
                                    if (cameraRotation == 90 || cameraRotation == 270) {
                                        y = (bitmap.getHeight() - min) / 2;
                                    } else {
                                        x = (bitmap.getWidth() - min) / 2;
                                    }
                                    bitmap = Bitmap.createBitmap(bitmap, x, y, min, min);

                                    // The square crop is scaled to 128x128 with filtering, and the
                                    // PNG quality argument is ignored because PNG is lossless.
                                    bitmap = Bitmap.createScaledBitmap(bitmap, 128, 128, true);




                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                }
                            }

                            HashMap<String, String> valueMap = new HashMap<>();
                            valueMap.put("dotSeq", String.valueOf(dotSeq));
                            valueMap.put("dotTy", "");
                            valueMap.put("dotId", payload.getPayloadString());
                            valueMap.put("dotTitle", title);
                            valueMap.put("dotSubtitle", "");
                            valueMap.put("dotDesc", desc);
                            valueMap.put("serviceTarget", serviceTarget);
                            valueMap.put("readYn", readYn);
                            valueMap.put("contentTy", contentTy);
                            valueMap.put("actionTy", actionTy);
                            valueMap.put("fileConnectUri", fileConnectUri);
                            valueMap.put("displayOrientation", displayOrientation);
                            valueMap.put("odroidSignalYn", odroidSignalYn);
                            valueMap.put("fileName", fileName);
                            valueMap.put("scanDate", DateUtil.getCurrentDateTime("yyyyMMddHHmmss"));
                            valueMap.put("thumbnail", Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));
                            bo.create("DOT_SCAN_HISTORY", valueMap);
                        } catch (Exception e) {
                            Log.e("ScanMBaseActivity", "createScanHistory", e);
                        }
                    }
                }, 0);
            }
        }).start();
    }

    /**
     * Fills dotObject from a loaded ResultMap and delivers it through scanResult. Action type,
     * content type and connect URI come from the first offlineFileInfo entry. The frame is kept in
     * mFrameStorage for the history thumbnail, and the computed rotation goes only to
     * ScanLogWrite.
     */
    private void showDotResult(ReadResult readResult, ResultMap resultMap) {
        // The spinner started in handleReadResults is turned off before any result handling.
        activateSpinner(false);
        final String dotId       = resultMap.getString("dotId");
        final int    dotSeq       = resultMap.getInt("dotSeq");
        final String dotTitle    = resultMap.getString("dotTitle");
        final String dotDesc     = resultMap.getString("dotDesc");
        String serviceTarget = resultMap.getString("serviceTarget");
        final String odroidSignalYn = resultMap.getString("odroidSignalYn");
        final String displayOrientation = resultMap.getString("displayOrientation");
        final String usePasswdYn = resultMap.getString("usePasswdYn");
        final String projectNm = resultMap.getString("projectNm");
        final String sampleImgPath = resultMap.getString("sampleImgPath");
        String actionType  = "";
        String contentType = "";
        String fileConnectUri = "";
        String fileName = "";

        // Unchecked cast, so offlineFileInfo must be a list of string maps when present. A null or
        // empty list leaves the three values as empty strings.
        List<HashMap<String, String>> offlineFileInfo = (List<HashMap<String, String>>) resultMap.get("offlineFileInfo");
        if(offlineFileInfo != null && offlineFileInfo.size() > 0){
            actionType = offlineFileInfo.get(0).get("actionTy");
            contentType = offlineFileInfo.get(0).get("contentTy");
            fileConnectUri = offlineFileInfo.get(0).get("fileConnectUri");
        }

        // A new unique file name is computed for each read and stored with the history row.
        fileName = FileUtilities.computeUniqueFilename("DOT", "tag");

        ImageFrame imageFrame = readResult.getImageFrame();
        final int rotation;
        if (imageFrame != null) {
            // Storing the frame and reading it back by payload string keeps it in mFrameStorage
            // after this method returns, where saveScanHistoryAsync can find it.
            mFrameStorage.storeFrame(readResult.getDecodedPayload().getPayloadString(), imageFrame);
            imageFrame = mFrameStorage.getFrame(readResult.getDecodedPayload().getPayloadString());
            if(mCamera!=null){
                rotation = (mCamera.getCameraRotation() - getWindowManager().getDefaultDisplay().getRotation() * 90) % 360;
            }
            else{
                rotation = 0;
            }
        } else {
            rotation = 0;
        }

        if(isScanResultDirect) {
            if (StringUtil.trimString(actionType).equals("TOGGLE")) {
                // The urls are split at the whole separator "|%|" only, so a percent-encoded url
                // stays whole: "a%20b|%|c" yields "a%20b" and "c".
                StringTokenizer st = new StringTokenizer(fileConnectUri.replace("|%|", "\n"), "\n");
                // On a code's first TOGGLE scan the map has no entry, and String.valueOf gives the
                // text "null" to trimNumber. After each scan count plus one is stored under the
                // dotSeq.
                int count = StringUtil.trimNumber(String.valueOf(toggleCounts.get(dotSeq)));
                serviceTarget = CommonUtil.getToggleUrl(count, st);
                toggleCounts.put(dotSeq, count + 1);
            } else if (StringUtil.trimString(actionType).equals("LANG_BRANCH")) {
                // defaultLangCd is swapped for the current language code only where no letter
                // stands beside it, so "/ko/" changes but "kopi" does not. The result is used only
                // when serviceTarget is not an existing file.
                final String defaultTarget = serviceTarget.replaceAll("(?<![A-Za-z])" + resultMap.getString("defaultLangCd") + "(?![A-Za-z])", CommonUtil.getCurrentLanguage(mContext));
                final File target = new File(serviceTarget);
                if(!target.exists()){
                    serviceTarget = defaultTarget;
                }
            }
            // History is saved with readYn "Y" in both branches, and in this branch it gets the
            // rewritten target.
            if (isScanHistoryUse) {
                saveScanHistoryAsync(readResult.getDecodedPayload(), dotSeq, dotTitle, dotDesc, serviceTarget, "Y", contentType, actionType, fileConnectUri, displayOrientation, odroidSignalYn, fileName);
            }
        }

        else {
            if (isScanHistoryUse) {
                saveScanHistoryAsync(readResult.getDecodedPayload(), dotSeq, dotTitle, dotDesc, serviceTarget, "Y", contentType, actionType, fileConnectUri, displayOrientation, odroidSignalYn, fileName);
            }
        }


        // The two Talbemex symbology names map to display labels; any other name is passed through
        // trimmed.
        if(readResult.getSymbology().getName().equals("Image Talbemex")){
            this.dotObject.setRecogType("D.O.T Image");
        }
        else if(readResult.getSymbology().getName().equals("Audio Talbemex")){
            this.dotObject.setRecogType("D.O.T Audio");
        }
        else {
            this.dotObject.setRecogType(StringUtil.trimString(readResult.getSymbology().getName()));
        }

        // dotObject is shared. These setters overwrite the previous read's values on the same
        // instance that sendQrResult reads later.
        this.dotObject.setDotId(dotId);
        this.dotObject.setDotSeq(dotSeq);
        this.dotObject.setDotTitle(dotTitle);
        this.dotObject.setDotDesc(dotDesc);
        this.dotObject.setServiceTarget(serviceTarget);
        this.dotObject.setContentType(contentType);
        this.dotObject.setActionType(actionType);
        this.dotObject.setFileConnectUri(fileConnectUri);
        this.dotObject.setDisplayOrientation(displayOrientation);
        this.dotObject.setOdroidSignalYn(odroidSignalYn);
        this.dotObject.setUsePasswdYn(usePasswdYn);
        this.dotObject.setProjectNm(projectNm);
        this.dotObject.setSampleImgPath(sampleImgPath);

        // With log collection on, the read is logged with its dot id, frame, rotation and the last
        // sensor orientation.
        if(Credentials.IS_LOG_COLLECT){
            new ScanLogWrite(mActivity, mContext, resultMap.getString("dotId"), "Y", imageFrame, rotation, orientation).execute();
        }

        // In DotAndQR mode with no QR text yet, the dot fields wait in dotObject and sendQrResult
        // delivers them later. Otherwise the trimmed QR text is attached and scanResult is called.
        if(dotAndQr && StringUtil.trimString(qrString).equals("")){

        }
        else {
            this.dotObject.setQrString(StringUtil.trimString(qrString));
            scanResult(this.dotObject);
        }
    }

    /**
     * Asks the user whether to fetch offline content for dotId and downloads it into a fresh
     * contents/<dotSeq> folder. With a readResult, a finished download, a failure and a refusal
     * each lead to showDotResult, a finished download with the new local target. Without a
     * readResult, only a success or failure toast appears.
     */
    private void downloadOfflineContent(final String dotId, final ResultMap resultMap, final ReadResult readResult){
        // The server base comes from reader settings with a built-in default, and dotId is
        // appended without encoding.
        String downloadUrl = CommonUtil.getReaderString(mContext, "scanmServerUrl", "https://www.vendor.example/scanmmanager/") + "api/dot/downloadOfflineFile?dotId=" + dotId + "&cmpnyCd=DEMOCO&onlyAppContentYn=Y";
        String downloadedFileName = "";
        String downloadedFileConnectUri = "";
        final String contentDirectory = this.getFilesDir() + "/" + CONTENT_FOLDER + "/" + resultMap.getInt("dotSeq");
        // The folder is emptied before the prompt, so content from an earlier download of this
        // dotSeq is gone even if the user declines.
        FileUtilities.removeDirectory(contentDirectory);
        FileUtilities.createSubfolder(contentDirectory);

        List<HashMap<String, String>> offlineFileInfo = (List<HashMap<String, String>>) resultMap.get("offlineFileInfo");
        // Each pass overwrites the two values, so the last entry's file name and connect URI are
        // used; an empty list leaves both empty.
        for(int i = 0; i < offlineFileInfo.size(); i++){
            downloadedFileName = offlineFileInfo.get(i).get("fileName");
            downloadedFileConnectUri = offlineFileInfo.get(i).get("fileConnectUri");
        }

        final String finalDownloadedFileName = downloadedFileName;
        final String finalDownloadedFileConnectUri = downloadedFileConnectUri;

        final ScannerApiBO bo   = new ScannerApiBO(mActivity, mContext);


        AlertConfirmListener alertConfirmListener = new AlertConfirmListener() {
            @Override
            public void onPositiveButtonClick() {

                DownloadAsyncListener downloadAsyncListener = new DownloadAsyncListener(mContext, contentDirectory, finalDownloadedFileName, new DataSyncListener() {
                    @Override
                    public void downloadProgress(int progression) {

                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFail() {
                        if (readResult != null) {
                            showDotResult(readResult, resultMap);
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, mContext.getString(R.string.download_fail), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFinish() {
                        // The android_asset prefix is stripped from the connect URI and the rest
                        // is appended to the folder. For example, a URI naming index.html under
                        // the assets gives contentDirectory + "/index.html".
                        String targetUrl = contentDirectory + "/" + finalDownloadedFileConnectUri.replaceAll("file:///android_asset/", "");
                        HashMap<String, String> valueMap = new HashMap<>();
                        valueMap.put("serviceTarget", String.valueOf(targetUrl));
                        HashMap<String, String> whereMap = new HashMap<>();
                        whereMap.put("dotSeq", String.valueOf(resultMap.getInt("dotSeq")));
                        // Saving the local path in DOT_INFO lets a later scan find the file
                        // through the existing-file check in handleReadResults and skip the
                        // download.
                        bo.update("DOT_INFO", valueMap, whereMap);
                        resultMap.convertPut("serviceTarget", String.valueOf(targetUrl));

                        // Records when offline content last changed; handleReadResults logs this
                        // value next to the download path.
                        CommonUtil.setReaderString(mContext, "offlineDataChangeLastUpdateDate", DateUtil.getCurrentDateTime());

                        if (readResult != null) {

                            showDotResult(readResult, resultMap);
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, mContext.getString(R.string.download_success), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
                downloadAsyncListener.execute(downloadUrl);
            }

            @Override
            public void onNegativeButtonClick() {
                if (readResult != null) {
                    showDotResult(readResult, resultMap);
                }
            }
        };

        // Nothing is downloaded until the positive button is pressed; the dialog's listener
        // decides the path.
        CommonUtil.showConfirmMsg(mContext, getString(R.string.alarm), getString(R.string.check_content_update_msg), alertConfirmListener);
    }


    /**
     * Entry point for both readers, and only the first ReadResult is examined. It must pass the
     * exception list, the resultHandled gate and the repeat check, and then the block list decides
     * whether it is ignored, warned about or handled. Image and Audio Talbemex codes are looked up
     * locally, then online, and end in showDotResult, a download prompt or an error effect.
     */
    private void handleReadResults(final List<ReadResult> readResults, final boolean listCapture) {
        for(int i = 0; i < this.alExceptionDot.length; i++){
            if(readResults.get(0).getDecodedPayload().getPayloadString().equals(this.alExceptionDot[i])){
                return;
            }
        }

        if(resultHandled)
            return;
        // The first result after a reset becomes lastReadResult and is never replaced here, so
        // later reads are compared with that first payload.
        if(lastReadResult == null){
            lastReadResult = readResults.get(0);
        }
        else{
            if(readResults.get(0).getDecodedPayload().getPayloadString().equals(lastReadResult.getDecodedPayload().getPayloadString())){
                return;
            }
        }

        // It is set before any lookup, so results that arrive during the lookup or after any
        // outcome are dropped until a reset.
        resultHandled = true;
        final String srcDotId = readResults.get(0).getDecodedPayload().getPayloadString();

        // UNKNOWN, WARN and NOACTION end handling here with resultHandled still true. Any other
        // block type goes on to the lookup.
        Credentials.BLOCK_TYPE blockType = CommonUtil.blockingDotListCheck(mContext, srcDotId);
        switch (blockType){
            case UNKNOWN:
                activateSpinner(false);
                blockUnknownEffect();
                break;
            case WARN:
                CommonUtil.showMsg(mContext, getString(R.string.error), getString(R.string.block_warn_msg));
                break;
            case NOACTION:
                activateSpinner(false);
                break;
            default:
                final String dotId = readResults.get(0).getDecodedPayload().getPayloadString();

                if (readResults.get(0).getSymbology().getName().equals("Image Talbemex") || readResults.get(0).getSymbology().getName().equals("Audio Talbemex")) {

                    activateSpinner(true);

                    ScannerApiBO bo = new ScannerApiBO(mActivity, mContext);
                    // Local offline info comes first. The server is asked only when nothing is
                    // stored and the device is online.
                    ResultMap resultMap = bo.loadDotOfflineInfo(dotId);
                    if (resultMap == null && CommonUtil.isOnline(mActivity)) {
                        HashMap<String, Object> paramMap = new HashMap<String, Object>();
                        paramMap.put("dotId", dotId);
                        paramMap.put("cmpnyCd", "DEMOCO");
                        paramMap.put("onlyAppContentYn", "Y");
                        ApiResult apiResult = bo.getApiCall(CommonUtil.getReaderString(mContext, "scanmServerUrl", "https://www.vendor.example/scanmmanager/") + "api/dot/info", paramMap);
                        if (apiResult != null) {
                            String status = apiResult.getInfo().getStatus();
                            int count = apiResult.getInfo().getCount();
                            // Only status "S" with exactly one record is accepted; otherwise
                            // resultMap stays null and the unknown or network path below runs.
                            if (status.equals("S") && count == 1) {
                                resultMap = bo.convertHashMapToResultMap(apiResult.getDataSet().getData().get(0));
                                // 오프라인 데이터에 대한 내려받기 처리
                            if(resultMap.getString("offlineYn").equals("Y")){
                                // If dotDataUpdate fails, the code is treated as unknown and
                                // handling stops without showing a result.
                                if(!bo.dotDataUpdate(resultMap)) {
                                    activateSpinner(false);
                                    unknownEffect();
                                    return;
                                }
                            }

                            }
                        }
                    }

                    // Online with no info means the code is unknown. Offline means the code could
                    // not be checked, so a network error is shown instead.
                    if (resultMap == null) {
                        boolean bIsOnline = CommonUtil.isOnline(mActivity);
                        activateSpinner(false);
                        if (bIsOnline) {
                            unknownEffect();
                        } else {
                            CommonUtil.showMsg(mContext, getString(R.string.networkErrTitle), getString(R.string.networkErrMsg));
                        }
                    } else {
                        final ReadResult          readResult = readResults.get(0);

                        List<HashMap<String, String>> offlineFileInfo = (List<HashMap<String, String>>) resultMap.get("offlineFileInfo");
                        // The download check needs offlineYn "Y", at least one file entry and
                        // downloadFileYn "Y" on the first entry. Any other case takes the else
                        // branch and may get an http prefix.
                        if(resultMap.getString("offlineYn").equals("Y") && offlineFileInfo != null && offlineFileInfo.size() > 0 && offlineFileInfo.get(0).get("downloadFileYn").equals("Y")){
                            Log.e("ScanMBaseActivity", ">>>>>>>>>>>>>>>>>>>DOWNLOAD FILE PATH: " + resultMap.getString("serviceTarget"));
                            // 다운로드 여부 검사후
                            boolean downloadNeed = true;

                            // A target starting with /data is treated as a local path. Its query
                            // is cut before the file check, so ".../contents/12/index.html?page=2"
                            // is checked as ".../contents/12/index.html"; if that file exists, no
                            // download is needed.
                            if(resultMap.getString("serviceTarget").startsWith("/data")){
                                String downloadPath = resultMap.getString("serviceTarget");
                                if(downloadPath.lastIndexOf("?") > -1){
                                    downloadPath = downloadPath.substring(0, downloadPath.lastIndexOf("?"));
                                }
                                Log.e("ScanMBaseActivity", ">>>>>>>>>>>>>>>>>>>DOWNLOAD FILE PATH: " + downloadPath + "[" + CommonUtil.getReaderString(mContext, "offlineDataChangeLastUpdateDate", "0000-00"));
                                File checkFile = new File(downloadPath);
                                if(checkFile.exists()){
                                    downloadNeed = false;
                                }

                            }
                            // break leaves the switch without reaching showDotResult. The download
                            // callbacks show the result later, or the network message ends
                            // handling.
                            if(downloadNeed) {
                                if(CommonUtil.isOnline(mActivity)) {
                                    downloadOfflineContent(dotId, resultMap, readResult);
                                }
                                else{
                                    activateSpinner(false);
                                    CommonUtil.showMsg(mContext, getString(R.string.networkErrTitle), getString(R.string.networkErrMsg));
                                }
                                break;
                            }

                        }
                        else {
                            if(!resultMap.getString("serviceTarget").toLowerCase().startsWith("http")){
                                resultMap.convertPut("serviceTarget", "http://" + resultMap.getString("serviceTarget"));
                            }
                        }
                        showDotResult(readResult, resultMap);
                    }

                } else {
                    // this is not presently used
                    if (resolveEnabled) {
                        if (CommonUtil.isOnline(mActivity)) {
                            if (listCapture) {
                                // Only camera results, with listCapture true, store their frame by
                                // payload before resolving.
                                ImageFrame imageFrame = readResults.get(0).getImageFrame();
                                if (imageFrame != null) {
                                    mFrameStorage.storeFrame(readResults.get(0).getDecodedPayload().getPayloadString(), imageFrame);
                                }
                            }
                        }

                        if (CommonUtil.isOnline(mActivity)) {
                            activateSpinner(true);
                            mResolver.resolve(readResults.get(0).getDecodedPayload());
                        } else {
                            CommonUtil.showMsg(mContext, getString(R.string.networkErrTitle), getString(R.string.networkErrMsg));
                        }
                    }
                }
                break;
        }


    }

    /**
     * Releases the resolver and sets it to null; does nothing when no resolver exists.
     */
    private void releaseResolver() {
        if (mResolver != null) {
            mResolver.release();
            mResolver = null;
        }
    }

    private void releaseReaders() {
        // The helper that supplies audio buffers is released before the reader those buffers feed.
        if (mAudioHelper != null) {
            mAudioHelper.release();
            mAudioHelper = null;
        }

        if (audioCaptureReader != null) {
            audioCaptureReader.release();
            audioCaptureReader = null;
        }

        if (mResolver != null) {
            mResolver.release();
            mResolver = null;
        }
        if (mImageReader != null) {
            mImageReader.release();
            mImageReader = null;
        }

        if (mCameraReader != null){
            mCameraReader.release();
            mCameraReader = null;
        }

        // The camera is only told to stop its preview, and then the reference is dropped.
        if(mCamera != null){
            mCamera.stopPreview();
            mCamera = null;
        }

        if(mResolver != null) {
            mResolver.release();
        }
    }

    /**
     * Returns true only if every permission in the chosen list is granted; an empty list gives
     * true.
     */
    private boolean hasCameraPermissions() {
        String[] permissionList = cameraPermissions;
        if (useFallbackPermissions) {
            permissionList = cameraPermissionsFallback;
        }
        boolean hasAllPermissions = true;

        for (String permission : permissionList) {
            int checkResult = ContextCompat.checkSelfPermission(this, permission);
            hasAllPermissions &= (checkResult == PackageManager.PERMISSION_GRANTED);
        }

        return hasAllPermissions;
    }



    /**
     * Initialize the camera reader. This method uses {@link ContextCompat} to determine if the
     * {@link Manifest.permission#CAMERA} permission has been granted and does nothing
     * otherwise.
     */
    private void initCameraReader() {
        // State is reset before the permission check, so even without CAMERA the next read starts
        // from a clean result.
        qrString = "";
        resultHandled = false;
        lastReadResult = null;
        dotObject = new DotObject();
        int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {

            // Preview size and camera parameters are taken from the reader library's
            // recommendations for this device.
            mCamera = new CameraHelperAdaptive() {
                @Override
                protected Point getPreviewSize(int max) {
                    // Get a recommended preview resolution for this device/API.
                    return Manager.getInstance().getRecommendedResolution(max);
                }

                @Override
                public Camera.Parameters onConfigureCamera(int cam, Camera.Parameters parms) {
                    return Manager.getInstance().getRecommendedCameraParameters(cam, parms);
                }

                @Override
                public void onError(CameraError error) {
                }

                @Override
                public void onPreviewFrame(byte[] data, int width, int height) {
                    // QR decoding runs first. New non-blank QR text that differs from the trimmed
                    // last text is dispatched, and the frame then skips Talbemex processing.
                    // Repeats of the same text fall through to Talbemex.
                    if(!qrDecodeOff) {
                        try {
                            Result result = QrUtils.decodeImage(data, width, height);
                            if (result != null && !StringUtil.trimString(result.getText()).equals("")) {
                                if (!StringUtil.trimString(qrString).equals(StringUtil.trimString(result.getText()))) {
                                    qrString = result.getText();
                                    sendQrResult();
                                    return;
                                }
                            }
                        } catch (Exception e) {

                        }
                    }

                    try {
                        // Any exception here is logged, and that frame is dropped for Talbemex
                        // reading.
                        mCameraReader.processImageFrame(data, width, height);
                    } catch (Exception e){
                        Log.e("ScanMBaseActivity", e.toString());
                    }

                    if(ScanMBaseActivity.this.mCamera != null && zoomPending){

                        Log.e("ScanMBaseActivity", ">>>>>>>>>>>>>>>>>>>>onPreviewFrame zoom: " + ScanMBaseActivity.this.mCamera.getMaxZoom());
                        Log.e("ScanMBaseActivity", ">>>>>>>>>>>>>>>>>>>>onPreviewFrame zoom: " + ScanMBaseActivity.this.mCamera.getZoom());
                        Log.e("ScanMBaseActivity", ">>>>>>>>>>>>>>>>>>>>onPreviewFrame ratios: " + ScanMBaseActivity.this.mCamera.getZoomRatios());
                        if (ScanMBaseActivity.this.mCamera.getMaxZoom() > 0) {
                            cameraInitSettingCallback();
                            zoomPending = false;
                        }
                    }
                }

            };

            // The camera reader looks only for Image Talbemex and SmartLabel. Audio is read
            // separately.
            int mask = BaseReader.buildSymbologyMask(BaseReader.ImageSymbology.Image_Talbemex, BaseReader.ImageSymbology.Image_SmartLabel);

            try {
                // Create a VideoCapture reader
                mCameraReader = new VideoCaptureReader(mask, null, CaptureFormat.YUV420) {

                    @Override
                    public void onError(ReaderError error) {
                        // Reader errors appear as a long toast with the library's description of
                        // the error code.
                        Toast.makeText(mContext, "Reader Error: " + Manager.getDescriptionForErrorCode(error), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onRead(@NonNull List<ReadResult> list) {
                        // listCapture is true so that the resolver path can keep the camera frame.
                        handleReadResults(list, true);
                    }

                };

                // The listener built in onCreate is reused when the permission was already held
                // then.
                if (statusListener == null) {
                    statusListener = new StatusListenerInterface()
                    {
                        @Override
                        public void onAudioOperationComplete(DataDictionary dataDictionary)
                        {}
                        @Override
                        public void onImageOperationComplete(DataDictionary dataDictionary)
                        {

                            String errorStr = (String)dataDictionary.getValue("ImageRec_Status");

                            if(errorStr != null) {
                                CommonUtil.showMsg(mContext, getString(R.string.title_network), getString(R.string.temporary_failure));

                            }
                        }
                    };
                }
                mCameraReader.addStatusListener(statusListener);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    private void resumeReaders() {
        // Clears qrString and resultHandled but not lastReadResult, so the first payload read
        // before the pause stays ignored after resume until initCameraReader or
        // initializeScanResult runs.
        qrString = "";

        if (mResolver != null) {
            mResolver.start();
        }
        if (mAudioHelper != null) {
            mAudioHelper.start();
        }

        resultHandled = false;

        // Stops the background sound scan service named by this explicit intent before scanning
        // resumes.
        Intent i = new Intent("com.eldazo.scanner.BGSoundScanListener");
        i.setPackage("com.eldazo.scanner");
        stopService(i);

        if (mCameraReader != null) {
            mCameraReader.clearCache();
        }
        if (mImageReader != null) {
            mImageReader.clearCache();
        }


        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The provider name comes from preferences, with the accelerometer as default, and must
        // match a Provider constant.
        String key = settings.getString("preference_sensor", LevelPreferences.PROVIDER_ACCELEROMETER);
        // mActivity must already be set, which onCreate does before the first onResume.
        orientationProvider = Provider.valueOf(key).getProvider(mActivity);
        if (orientationProvider.isSupported()) {
            orientationProvider.startListening(this);
        }

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A new wake lock is created and acquired on every resume; onPause releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, ScanMBaseActivity.class.getName());
        wakeLock.acquire();


        // A fresh dotObject drops the fields of any result delivered before the pause.
        dotObject = new DotObject();


    }

    /**
     * Delivers a QR read. In DotAndQR mode the QR text joins the dot already in dotObject. If no
     * dot id is there yet, the gates reopen so the coming dot read is handled, and qrString stays
     * set for showDotResult. In any other mode dotObject becomes a QR-only result with dotSeq -1
     * and empty dot fields.
     */
    private void sendQrResult(){
        // Trace for QR first: noDot is true, the gates reset and the method returns; the dot read
        // then reaches showDotResult, finds qrString set and calls scanResult. For dot first,
        // showDotResult waits, and the QR later arrives here and is delivered.
        if(dotAndQr){
            boolean noDot = StringUtil.trimString(this.dotObject.getDotId()).equals("");
            activateSpinner(false);
            if(noDot) {
                resultHandled = false;
                lastReadResult = null;
                return;
            }
            else {
                this.dotObject.setQrString(qrString);
            }
        }
        else{
            this.dotObject.setRecogType("QR Code");
            this.dotObject.setDotId("");
            this.dotObject.setDotSeq( -1 );
            this.dotObject.setDotTitle("");
            this.dotObject.setDotDesc("");
            this.dotObject.setServiceTarget("");
            this.dotObject.setContentType("");
            this.dotObject.setActionType("");
            this.dotObject.setFileConnectUri("");
            this.dotObject.setDisplayOrientation("");
            this.dotObject.setOdroidSignalYn("");
            this.dotObject.setQrString(StringUtil.trimString(this.qrString));
            this.dotObject.setUsePasswdYn("");
            this.dotObject.setProjectNm("");
            this.dotObject.setSampleImgPath("");
        }
        scanResult(this.dotObject);
    }

    public ScanMBaseActivity() {
    }

    /**
     * Creates and keeps one instance with the plain constructor; no lifecycle method has run on
     * it.
     */
    public static ScanMBaseActivity getInstance() {
        if (instance == null) {
            instance = new ScanMBaseActivity();
        }
        return instance;
    }

    /**
     * Empty hook with no behaviour here; subclasses override it.
     */
    public void sendNotification(String contentTitle, String tickerText, String message, String imageUrl){

    }

    /**
     * Called when the block list check returns UNKNOWN.
     */
    public void blockUnknownEffect(){

    }

    /**
     * Called with true before a lookup or resolve starts and with false when handling ends.
     */
    public void activateSpinner(boolean bActivate){

    }
    /**
     * Receives dotObject from showDotResult or sendQrResult. The same instance is refilled by the
     * next read unless a reset has replaced it.
     */
    public void scanResult(final DotObject dotObject){

    }
    /**
     * Receives the outcome of initializeCamera.
     */
    public void onStatus(StatusObject statusObject){

    }

    /**
     * Called when an online lookup finds no info for a code or when dotDataUpdate fails.
     */
    public void unknownEffect(){

    }

    public void cameraInitSettingCallback(){
        // 재정의 하여 카메라 초기화 이후 추가 세팅 작업시 정의 할것

        if(this.zoomPercent > 0) {

            // For "R", a maximum of 60 and 50 percent give 60 * 50 / 100 = 30. The product is
            // divided as ints before Math.round, so any fraction is already cut off.
            if(zoomMode.equals("R")) {
                int setZoom = Math.round(this.mCamera.getMaxZoom() * this.zoomPercent / 100);
                mCamera.setZoom(setZoom);
            }
            else if(zoomMode.equals("S")){
                // For "S", zoomPercent is a zoom step capped at the maximum, so 40 with a maximum
                // of 30 gives 30.
                int setZoom = mCamera.getMaxZoom() > this.zoomPercent ? this.zoomPercent : mCamera.getMaxZoom();
                mCamera.setZoom(setZoom);
            }
        }
    }


    /**
     * Builds the camera reader if CAMERA is granted and reports through onStatus either true with
     * code 200 or false with 401. The message adds CommonUtil.getErrMsg of that code.
     */
    public void initializeCamera(){
        StatusObject result = new StatusObject();

        int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
            initCameraReader();
            // Set after initCameraReader so the next preview frame with zoom support applies zoom
            // through cameraInitSettingCallback.
            zoomPending = true;
            result.setStatus(true);
            result.setErrCd(200);
        } else {
            result.setStatus(false);
            result.setErrCd(401);
        }
        result.setErrMsg("initializeCamera call " + CommonUtil.getErrMsg(result.getErrCd()));
        onStatus(result);
    }

    /**
     * Stores the zoom amount that cameraInitSettingCallback uses, then initialises the camera.
     */
    public void initializeCamera(int zoomPercent){
        this.zoomPercent = zoomPercent;
        initializeCamera();
    }


    /**
     * Sets the zoom mode, "R" or "S", before the amount; any other mode leaves zoom unchanged.
     */
    public void initializeCamera(int zoomPercent, String zoomMode){
        this.zoomMode = zoomMode;
        initializeCamera(zoomPercent);
    }


    /**
     * Chooses QR handling: DotOrQR decodes QR and delivers it alone, DotAndQR waits for both a dot
     * and a QR, and any other type turns QR decoding off. Preview frames read these flags each
     * time, so the choice applies from the next frame.
     */
    public void setCameraReaderMask(Credentials.READER_TYPE readerType){
        switch(readerType){
            case DotOrQR:
                qrDecodeOff = false;
                dotAndQr = false;
                break;
            case DotAndQR:
                qrDecodeOff = false;
                dotAndQr = true;
                break;
            default:
                qrDecodeOff = true;
                dotAndQr = false;
                break;
        }

    }

    /**
     * Resets the same state as initCameraReader without touching the camera, so the next read can
     * be delivered.
     */
    public void initializeScanResult(){
        qrString = "";
        resultHandled = false;
        lastReadResult = null;
        dotObject = new DotObject();


    }

    /**
     * Only the orientation is kept; pitch and roll are dropped.
     */
    @Override
    public void onOrientationChanged(Orientation orientation, float pitch, float roll) {
        this.orientation = orientation;
    }

    @Override
    public void onCalibrationReset(boolean success) {
    }

    @Override
    public void onCalibrationSaved(boolean success) {
    }

    /**
     * Binds mActivity and mContext before anything uses them; the status listener is built here
     * only when camera permission is already held.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mContext = this;

        if (hasCameraPermissions()) {
            statusListener = new StatusListenerInterface()
            {
                @Override
                public void onAudioOperationComplete(DataDictionary dataDictionary)
                {}
                @Override
                public void onImageOperationComplete(DataDictionary dataDictionary)
                {

                    String errorStr = (String)dataDictionary.getValue("ImageRec_Status");

                    if(errorStr != null) {
                        CommonUtil.showMsg(mContext, getString(R.string.title_network), getString(R.string.temporary_failure));

                    }
                }
            };
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PERMISSION && requestCode != REQUEST_PREFERENCES) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Stops the audio helper and the resolver, the orientation sensors and the wake lock;
     * resumeReaders starts them again.
     */
    @Override
    public void onPause() {
        // Undoes what resumeReaders sets up; each resume creates a new provider and wake lock, so
        // these must be stopped here.
        if (orientationProvider != null) {
            orientationProvider.stopListening();
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (mContext != null) {
            if (mAudioHelper != null) {
                mAudioHelper.stop();
            }
            if (mResolver != null) {
                mResolver.stop();
            }
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // resumeReaders runs on every resume, including the first, after onCreate has set
        // mActivity and mContext.
        resumeReaders();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Releases the audio, resolver, image and camera readers and stops the preview before the
        // activity goes away.
        releaseReaders();
        super.onDestroy();
    }


    /**
     * Rebinds the context fields, builds and starts the audio reader and drops the resolver.
     * Errors are logged only.
     */
    public void onSoundScanStartListener(){
        mActivity = this;
        mContext = this;
        try {
            // The helper exists only after initAudioReader runs with RECORD_AUDIO granted; without
            // it the start below is skipped.
            initAudioReader();
            releaseResolver();
            if (mAudioHelper != null) {
                mAudioHelper.start();
            }

        }catch (Exception e){
            Log.e("ScanMBaseActivity", "onCreate", e);
        }

    }


}
