package com.talbemex.dms.readers;

import android.content.Context;
import android.graphics.RectF;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbemex.dms.internal.SdkInitProvider;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Baseclass for all readers to hold common enums/interfaces.
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class BaseReader {

  /**
   * A Minimum region dimension as a percentage of its parent.
   */
  private static final float Minimum_Region_Dimension = 0.15f;


  /**
   * Pre-defined symbology masks for all barcode 1D.
   */
  public static final int All_Barcode_1D_Readers = ImageSymbology.Image_1D_UPCA.addSymbology(0)
      + ImageSymbology.Image_1D_UPCE.addSymbology(0)
      + ImageSymbology.Image_1D_EAN8.addSymbology(0)
      + ImageSymbology.Image_1D_EAN13.addSymbology(0)
      + ImageSymbology.Image_1D_Code39.addSymbology(0)
      + ImageSymbology.Image_1D_Code128.addSymbology(0)
      + ImageSymbology.Image_1D_DataBar.addSymbology(0)
      + ImageSymbology.Image_1D_DataBar_Expanded.addSymbology(0)
      + ImageSymbology.Image_1D_ITF_GTIN_14.addSymbology(0)
      + ImageSymbology.Image_1D_ITF_Variable.addSymbology(0);


  /**
   * Pre-defined symbology masks for all barcode.
   */
  public static final int All_Barcode_Readers = ImageSymbology.Image_QRCode.addSymbology(0)
      + All_Barcode_1D_Readers;


  /**
   * Pre-defined symbology masks for all image readers.  Used to simplify the selection of
   * local and server based image readers.
   */
  public static final int All_Local_Image_Readers = ImageSymbology.Image_Talbemex.addSymbology(0)
      + All_Barcode_Readers;

  /**
   * Pre-defined symbology masks for all audio reader.  Used to simplify the masks
   */
  public static final int All_Audio_Readers = AudioSymbology.Audio_Talbemex.addSymbology(0);

  /**
   * Pre-defined symbology masks for all image readers.  Used to simplify the selection of
   * local and server based image readers.
   */
  public static final int All_Image_Readers = All_Local_Image_Readers;

  /**
   * Unique identifier for Undefined symbology.  NOTE: This should always be 0.
   */
  private static final int ID_UNDEFINED = 0;


  /**
   * Unique identifier for Talbemex Image symbology.  This is one of the RTB encoding
   * schemes. NOTE: This should be a unique 2^n value to ensure
   * symbology declarations can be added without duplication.
   */
  private static final int ID_IMAGE_TALBEMEX = 1;


  /**
   * Unique identifier for SmartLabel symbology.  This is also an RTB encoding scheme.
   * NOTE: This should be a unique 2^n value to ensure symbology declarations can
   * be added without duplication.
   */
  private static final int ID_IMAGE_SMARTLABEL = 2;


  /**
   * Unique identifier for UPC-A symbology.  NOTE: This should be a unique 2^n
   * value to ensure symbology declarations can be added without duplication.
   */
  private static final int ID_IMAGE_1D_UPCA = 16;


  /**
   * Unique identifier for UPC-E symbology.  NOTE: This should be a unique 2^n
   * value to ensure symbology declarations can be added without duplication.
   */
  private static final int ID_IMAGE_1D_UPCE = 32;


  /**
   * Unique identifier for EAN-8 symbology.  NOTE: This should be a unique 2^n
   * value to ensure symbology declarations can be added without duplication.
   */
  private static final int ID_IMAGE_1D_EAN8 = 128;


  /**
   * Unique identifier for EAN-13 symbology.  NOTE: This should be a unique 2^n
   * value to ensure symbology declarations can be added without duplication.
   */
  private static final int ID_IMAGE_1D_EAN13 = 64;


  /**
   * Unique identifier for Code 39 symbology.  NOTE: This should be a unique 2^n
   * value to ensure symbology declarations can be added without duplication.
   */
  private static final int ID_IMAGE_1D_CODE39 = 256;


  /**
   * Unique identifier for Code 128 symbology.  NOTE: This should be a unique 2^n
   * value to ensure symbology declarations can be added without duplication.
   */
  private static final int ID_IMAGE_1D_CODE128 = 512;


  /**
   * Unique identifier for Databar symbology.  NOTE: This should be a unique 2^n
   * value to ensure symbology declarations can be added without duplication.
   */
  private static final int ID_IMAGE_1D_DATABAR = 1024;


  /**
   * Unique identifier for Databar Expanded symbology.  NOTE: This should be a unique 2^n
   * value to ensure symbology declarations can be added without duplication.
   */
  private static final int ID_IMAGE_1D_DATABAR_EXPANDED = 2048;


  /**
   * Unique identifier for QRCode symbology.  NOTE: This should be a unique 2^n
   * value to ensure symbology declarations can be added without duplication.
   */
  private static final int ID_IMAGE_QRCODE = 65536;

  /**
   * @deprecated Unique identifier for Recognition symbology.  NOTE: This should be a unique 2^n
   * value to ensure symbology declarations can be added without duplication.
   */
  private static final int ID_IMAGE_RECOGNITION = 262144;


  /**
   * Unique identifier for ITF (GTIN_14) symbology.  NOTE: This should be a unique 2^n
   * value to ensure symbology declarations can be added without duplication.
   */
  private static final int ID_IMAGE_1D_ITF_GTIN_14 = 524288;


  /**
   * Unique identifier for ITF (Variable) symbology.  NOTE: This should be a unique 2^n
   * value to ensure symbology declarations can be added without duplication.
   */
  private static final int ID_IMAGE_1D_ITF_VARIABLE = 1048576;


  /**
   * Talbemex Audio Watermark symbology.  NOTE: This should be a unique 2^n
   * value to ensure symbology declarations can be added without duplication.
   */
  private static final int ID_AUDIO_TALBEMEX = 16777216;


  /**
   * Specifies the manageability of a reader.
   */
  public enum PerformanceStrategy {
    // Managed reader
    Streaming_Managed,
    // Unmanaged reader
    Streaming_Unmanaged,
    // File-based reader
    File
  }


  /**
   * Define the reader attributes that may be supplied when constructing the reader.
   *
   * ImageReader - indicates a reader used for processing images.
   * AudioReader - indicates a reader used for processing audio streams.
   */
  public enum ReaderType {
    ImageReader,
    AudioReader
  }


  /**
   * When a reader is constructed, it is supplied with a mask that represents the symbologies it supports.  This
   * interface provides the mechanism necessary for dealing with symbologies.
   *
   */
  public interface Symbology {
  
    /**
     * Create the symbology mask based on the selected symbologies.
     * @param mask the current mask that has the next symbology in it.
     * @return an integer containing the full symbology mask
     */
    int addSymbology(int mask);


    /**
     * Return the symbology bitmask constant for the symbology.
     */
    int getBitmaskValue();


    /**
     * Provide a human readable symbology type.
     *
     * @return the symbology name
     */
    String getName();
  
    /**
     * Indicates whether the value used by the symbology is present
     * in the parameter (mask).
     *
     * @param mask the bit mask containing the id for the symbology
     * @return true if the id matches. false if not
     */
    boolean withinMask(int mask);
  }
  
  
  /**
   * Contains the image-based symbology settings.  Adding or removing symbologies
   * should be done carefully, as it may require updates in the native library.
   *
   */
  public enum ImageSymbology implements Symbology {
    /**
     * Each id is a distinct power of two and no two entries share one, so a sum of different ids
     * equals their bitwise OR. Declaration order differs from the numeric order of the ids (EAN 13
     * is 64, EAN 8 is 128); masks depend on the ids only.
     */
    Image_Talbemex("Image Talbemex", ID_IMAGE_TALBEMEX),
    /**
     * SmartLabel (2) is in none of the All_* masks, so it has to be added to a mask on its own.
     */
    Image_SmartLabel("SmartLabel", ID_IMAGE_SMARTLABEL),
    /**
     * The ten 1D ids sum to 1576944 (All_Barcode_1D_Readers). Adding QR Code 65536 gives 1642480,
     * and adding Image Talbemex 1 gives 1642481 for the local image mask.
     */
    Image_1D_UPCA("UPC A", ID_IMAGE_1D_UPCA),
    Image_1D_UPCE("UPC E", ID_IMAGE_1D_UPCE),
    Image_1D_EAN13("EAN 13", ID_IMAGE_1D_EAN13),
    Image_1D_EAN8("EAN 8", ID_IMAGE_1D_EAN8),
    Image_1D_Code39("Code 39", ID_IMAGE_1D_CODE39),
    Image_1D_Code128("Code 128", ID_IMAGE_1D_CODE128),
    Image_1D_DataBar("DataBar", ID_IMAGE_1D_DATABAR),
    Image_1D_DataBar_Expanded("DataBar Expanded", ID_IMAGE_1D_DATABAR_EXPANDED),
    Image_QRCode("QR Code", ID_IMAGE_QRCODE),
    Image_1D_ITF_GTIN_14("ITF GTIN 14", ID_IMAGE_1D_ITF_GTIN_14),
    Image_1D_ITF_Variable("ITF Variable", ID_IMAGE_1D_ITF_VARIABLE),
    /**
     * This bit, 262144, is also outside every All_* mask, yet validateSymbologies still counts it.
     * A mask holding only this bit therefore passes for an image reader.
     */
    @Deprecated Image_Recognition("Image Recognition", ID_IMAGE_RECOGNITION);

    protected final String mName;
    protected final int mId;


    /**
     * Initializes the symbology's human readable and unique identifier properties.
     *
     * @param name human readable name of the symbology
     * @param id unique bitmask value of the symbology
     */
    ImageSymbology(String name, int id) {
      mName = name;
      mId = id;
    }


    /**
     * Create the symbology mask based on the selected symbologies.
     * @param mask the current mask that has the next symbology in it.
     * @return an integer containing the full id mask
     */
    public int addSymbology(int mask) {
      // Each symbology must be added to a mask at most once. Because this adds rather than ORs, a
      // bit that is already set carries into the next one: UPC A (16) added twice gives 32, which
      // reads as UPC E.
      mask += getBitmaskValue();
      return mask;
    }


    /**
     * Return the symbology bitmask constant for the symbology.
     */
    public int getBitmaskValue() {
      return mId;
    }

    /**
     * Provide a human readable symbology type.
     *
     * @return the symbology name
     */
    public String getName() {
      return mName;
    }

    
    /**
     * Indicates whether the value used by the symbology is present
     * in the parameter (mask).
     *
     * @param mask the bit mask containing the id for the symbology
     * @return true if the id matches. false if not
     */
    public boolean withinMask(int mask) {
      // True whenever this symbology's bit is set, whatever other bits the mask holds; for
      // example, 1642481 matches UPC A.
      return ((mask & mId) != 0);
    }
  }

  /**
   * Contains the audio-based symbology settings.  Adding or removing symbologies
   * should be done carefully, as it may require updates in the native library.
   *
   */
  public enum AudioSymbology implements Symbology {
    /**
     * 16777216 is bit 24, above every image id, so image and audio bits never overlap and one mask
     * can carry both.
     */
    Audio_Talbemex("Audio Talbemex", ID_AUDIO_TALBEMEX);

    protected final String mName;
    protected final int mId;

    /**
     * Initializes the symbology's human readable and unique identifier properties.
     *
     * @param name human readable name of the symbology
     * @param id unique bitmask value of the symbology
     */
    AudioSymbology(String name, int id) {
      mName = name;
      mId = id;
    }

    /**
     * Create the symbology mask based on the selected symbologies.
     * @param mask the current mask that has the next symbology in it.
     * @return an integer containing the full id mask
     */
    @Override
    public int addSymbology(int mask) {
      // The same once-only rule as for image symbologies applies: adding this twice gives
      // 33554432, which matches no symbology.
      mask += getBitmaskValue();
      return mask;
    }

    /**
     * Return the symbology bitmask constant for the symbology.
     */
    @Override
    public int getBitmaskValue() {
      return mId;
    }

    /**
     * Provide a human readable symbology type.
     *
     * @return the symbology name
     */
    @Override
    public String getName() {
      return mName;
    }

    /**
     * Indicates whether the value used by the symbology is present
     * in the parameter (mask).
     *
     * @param mask the bit mask containing the id for the symbology
     * @return true if the id matches. false if not
     */
    @Override
    public boolean withinMask(int mask) {
      return ((mask & mId) != 0);
    }
  }
  /**
   * Contains the placeholder symbology settings. Used to indicate no symbologies provided.
   */
  public enum UndefinedSymbology implements Symbology {
    /**
     * Id 0 contributes no bit. addSymbology leaves the mask unchanged and withinMask is false for
     * every mask, so Undefined never makes a mask valid.
     */
    Undefined("Undefined", ID_UNDEFINED);

    protected final String mName;
    protected final int mId;

    /**
     * Initializes the symbology's human readable and unique identifier properties.
     *
     * @param name human readable name of the symbology
     * @param id unique bitmask value of the symbology
     */
    UndefinedSymbology(String name, int id) {
      mName = name;
      mId = id;
    }

    /**
     * Create the symbology mask based on the selected symbologies.
     * @param mask the current mask that has the next symbology in it.
     * @return an integer containing the full id mask
     */
    @Override
    public int addSymbology(int mask) {
      mask += getBitmaskValue();
      return mask;
    }

    /**
     * Return the symbology bitmask constant for the symbology.
     */
    @Override
    public int getBitmaskValue() {
      return mId;
    }

    /**
     * Provide a human readable symbology type.
     *
     * @return the symbology name
     */
    @Override
    public String getName() {
      return mName;
    }

    /**
     * Indicates whether the value used by the symbology is present
     * in the parameter (mask).
     *
     * @param mask the bit mask containing the id for the symbology
     * @return true if the id matches. false if not
     */
    @Override
    public boolean withinMask(int mask) {
      return ((mask & mId) != 0);
    }
  }

  /**
   * Enumeration of all errors which may occur during the execution of a reader.
   */
  @SuppressWarnings("SpellCheckingInspection")
  public enum ReaderError {
    // Nothing - use this in case of an no-error result
    None,
    // No valid symbology found in symbology mask
    Error_No_Valid_Symbology,
    // Invalid symbology mask (invalid combination)
    Error_Invalid_Symbology,
    // Audio format specified is not supported.
    Error_Unsupported_Audio_Format,
    // Bitmap format specified is not supported.
    Error_Unsupported_Bitmap_Format,
    // Wrong format specified
    Error_Wrong_Format_Specified,
    // Unsupported read type
    Error_Unsupported_Read_Type,
    // Allocation of internal structure failed.
    Error_Allocation_Failed,
    // Missing module
    Error_Missing_Module,
    // Missing image recognition server
    @Deprecated Error_Missing_Image_Recognition_Server,
    // Missing image recognition key
    @Deprecated Error_Missing_Image_Recognition_Key,
    // No Network Availability for server based imagerec
    @Deprecated Error_Network,
    // image region passed with read() was not valid.
    Error_Invalid_Image_Region,
    // Reader has not been initialized.
    Error_Not_Initialized,
    // Internal errors.
    Error_Internal,
  }

  /**
   * Reader options that may be supplied by the application to help provide configuration data.
   */
  @Nullable
  private ReaderOptions mOptions;


  /**
   * The symbology mask that is used to control what readers are
   * enabled for this instance of the reader.
   */
  protected int mSymbologyMask;


  /**
   * Holds the performance strategy that determines behaviors
   * around how the application's resources impact reader performance.
   */
  @SuppressWarnings("CanBeFinal")
  private PerformanceStrategy mManagedPerformance = PerformanceStrategy.Streaming_Managed;


  /**
   * Holds the system's application context.  Only used internally.
   */
  @SuppressWarnings("CanBeFinal")
  protected Context mContext;


  /**
   * Holds the metadata map that can be used to report additional items of interests
   * back to the application.
   */
  protected DataDictionary mMetadata;


  /**
   * Reentrant lock used to make all reader interfaces thread-safe.
   */
  protected ReentrantLock mActionLock;


  /**
   * Constructor.  Will be called from a derived class.
   * @param symbologyMask
   *  A 32-bit mask indicating the symbologies supported by this instance of a reader.
   * @param options
   *  An containing the values to be used to initialize the reader.
   */
  public BaseReader(int symbologyMask, @Nullable ReaderOptions options) {

    // The mask is stored as given, without validation; bits that match no symbology stay in it.
    mSymbologyMask = symbologyMask;

    mOptions = options;

    mContext = SdkInitProvider.getAppContext();

    mMetadata = new DataDictionary();

    // A fair lock hands itself to waiting threads in arrival order, so a thread that locks
    // repeatedly can't starve the others.
    mActionLock = new ReentrantLock(true);

    Manager manager = Manager.getInstance();
    // Manager is shared by every reader. Options are pushed only when supplied, so a reader built
    // with null options leaves whatever an earlier reader set in place.
    if (mOptions != null) {
      manager.setManagerOptions(options);
    }
    // Called on every reader construction, after any options have been applied.
    manager.checkInWithMotherShip();
  }

  /**
   * Given a list of symbologies. Will create a symbology mask.
   * @param symbologies The symbologies to be added into the mask.
   * @return The symbology mask
   */
  public static int buildSymbologyMask(Symbology... symbologies) {
    // With no arguments the result is 0, the same value as Undefined. Each symbology must appear
    // at most once (see addSymbology).
    int result = 0;
    for (Symbology symbology : symbologies) {
      result = symbology.addSymbology(result);
    }
    return result;
  }


  /**
   * Allows resources to be cleared. Override this method to clear any required resources before the
   * reader is released.
   * This base class implementation does nothing.
   */
  @SuppressWarnings("EmptyMethod")
  public void clearCache() {
  }


  /**
   * Provides functionality to allow the application to query for the images/audio symbologies supported by the reader.
   *
   * @return int
   *  A bit-mask value indicating which symbologies are active for this reader.
   */
  public int getActiveSymbologies() {
    // Returns the mask as passed to the constructor, including any bits no symbology uses.
    return mSymbologyMask;
  }


  /**
   * This method releases any resources allocated by the reader and should be called
   * before releasing the reader.
   */
  @CallSuper
  public void release() {

  }


  /**
   * Returns the reader's options (if any).
   * @return
   *  ReaderOptions or null pointer if not supplied.
   */
  @Nullable
  public ReaderOptions getReaderOptions() {
    return mOptions;
  }


  /**
   * Determine if an option is present.
   * @param options
   *  The set of options to search.
   * @param option
   *  The key value to search for.
   * @return
   *  True if the key name resolves to an option value.
   */
  protected boolean isOptionPresent(@Nullable ReaderOptions options, @NonNull String option) {

    if (options != null) {
      // Present means the key maps to a non-null value. Null options count as absent.
      return (options.getValue(option) != null);
    }

    return false;
  }


  /**
   * Determine if an option is set.
   * @param options
   *  The set of options to search.
   * @param option
   *  The key value to search for.
   * @param value
   *  The value to search for.
   * @return
   *  True if the key name sets to the value.
   */
  protected boolean isOptionSet(@Nullable ReaderOptions options,
                                @NonNull String option,
                                @NonNull String value) {

    if (options != null) {
      String optionValue = options.getValue(option);
      if (optionValue != null) {

        // This is an exact, case-sensitive match, so "True" and "true" differ. An absent key or
        // null options give false.
        return (optionValue.compareTo(value) == 0);
      }
    }

    return false;
  }


  /**
   * Validate the region.
   * @param region
   *  Rectangle must be within a 1.0 x 1.0 sized region.
   * @param enforceMinimum
   *  Enforces a minimum of 15% region
   * @return
   *  True if every element of the region is between 0.0 and 1.0.
   */
  protected boolean isValidRegion(RectF region, boolean enforceMinimum) {

    // Coordinates are fractions of the parent from 0.0 to 1.0, with the edges included. A
    // zero-width or zero-height region passes unless the minimum is enforced. When it is, both
    // sides must be at least 0.15: left 0.1 and right 0.2 give width 0.1, which is rejected.
    return !(region.left < 0.0f ||
        region.right > 1.0f ||
        region.top < 0.0f ||
        region.bottom > 1.0f ||
        region.left > region.right ||
        region.top > region.bottom ||
        (enforceMinimum && (region.width() < Minimum_Region_Dimension)) ||
        (enforceMinimum && (region.height() < Minimum_Region_Dimension)));
  }


  /**
   * Validate that the symbology mask contains at least one symbology known for the reader type.
   * @param symbologyMask
   *  Mask of the requested symbologies
   * @return True if the symbology mask is valid
   */
  protected boolean validateSymbologies(int symbologyMask, ReaderType readerType) {

    // Only bits of the given reader type count, and bits that match no symbology are ignored. An
    // image reader given only the audio bit 16777216 gets false.
    switch (readerType) {

      case ImageReader:

        for (ImageSymbology s : ImageSymbology.values()) {
          if (s.withinMask(symbologyMask)) {
            return true;
          }
        }
        break;
      case AudioReader:

        for (AudioSymbology s : AudioSymbology.values()) {
          if (s.withinMask(symbologyMask)) {
            return true;
          }
        }
        break;
      default:

        // The two current ReaderType values never reach this branch; a null readerType throws
        // NullPointerException at the switch instead.
        break;

    }

    return false;
  }


  /**
   * Set the performance strategy for this reader instance.
   * @param strategy
   *  Strategy management policy.
   */
  @CallSuper
  @SuppressWarnings("unused")
  public void setPerformanceStrategy(PerformanceStrategy strategy) {

    // Overrides must call super so the stored strategy stays in step.
    mManagedPerformance = strategy;
  }
}
