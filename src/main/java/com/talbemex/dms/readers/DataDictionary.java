package com.talbemex.dms.readers;

import androidx.annotation.NonNull;

import com.talbemex.dms.internal.FrameStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * DataDictionary uses to support the reading of data items from the reader including
 * images, special symbologies, status and processing statistics.
 * NOTE: For the most part, the data dictionary key/values are not guaranteed to
 * stay the same across versions of the SDK.
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class DataDictionary {

  /**
   * Prefix of the key for an image frame, followed by the frame number.
   * The value type is ImageFrame.
   */
  public static final String ImageFrame = "Image_Frame#_";
  

  /**
   * The frame number associated with this result.
   * The value type int.
   */
  public static final String FrameNumber = "FrameNumber";


  /**
   * The number of frames dropped since the last call to read()
   * The value type int.
   */
  public static final String FrameDropped = "FrameDropped";


  /**
   * The image rotation and scale parameters.
   * The value type float.
   */
  public static final String Rotation = "_Rotation";
  public static final String Scale = "_Scale";


  /**
   * Holds the Key string for the Symbologies Processed Key.
   */
  public static final String SymbologiesProcessed = "SymbologiesProcessed";
  

  /**
   * Prefix followed by '<numeric value>' which is the key for symbology read results.
   */
  public static final String Decode = "Decode_";
  
  
  /**
   * Indicates that the current frame includes RTB data.
   * The value type is boolean.
   */
  public static final String SmartLabelDetected = "LogoPresent";


  /**
   * Identify the decoder associated with the decode.  Either
   * SmartLabel, ImageTalbemex, AudioTalbemex, or Barcode
   * The value type if String.
   */
  public static final String Decoder_SmartLabel = "SmartLabel";
  public static final String Decoder_ImageTalbemex = "ImageTalbemex";
  public static final String Decoder_AudioTalbemex = "AudioTalbemex";
  public static final String Decoder_Barcode = "Barcode";


  /**
   * @deprecated Identifiers to identify the imagerecognition dictionary details and values.
   */
  @Deprecated public static final String Decoder_ImageRecognition = "ImageRecognition";
  @Deprecated public static final String ImageRecognitionStatus = "ImageRec_Status";
  @Deprecated public static final String ImageRecognitionResult = "ImageRec_Result";
  @Deprecated public static final String ImageRecognitionError = "ImageRec_Error";
  @Deprecated public static final String ImageRecognitionElapsedTime = "ImageRec_ElapsedTime";

  @Deprecated public static final String ImageRec_Status_Running = "Running";
  @Deprecated public static final String ImageRec_Status_Paused = "Paused";

  @Deprecated public static final String ImageRec_Result_Match = "Match";
  @Deprecated public static final String ImageRec_Result_NoMatch = "No Match";

  /**
   * The Map implementation used to hold the KVD and metadata of the objects coming out of the reader.
   */
  private HashMap<String, Object> mEntries;


  /**
   * Default constructor.
   */
  public DataDictionary() {
    mEntries = new HashMap<>();
  }


  /**
   * Constructor for creating a copy of a KVD.
   * @param data
   *  DataDictionary to copy.
   */
  public DataDictionary(DataDictionary data) {
    mEntries = new HashMap<>();
    // This is a shallow copy: the new map holds the same value objects, so an ImageFrame here is
    // the same object as in data. Later puts or removals on either dictionary don't affect the
    // other.
    mEntries.putAll(data.mEntries);
  }


  /**
   * Clear the contents of the Data Dictionary.  Must be called to
   * release any frames within the data dictionary.
   * @param shouldReleaseFrames
   *  True if all of the frames within the dictionary should
   *  be released, else false.
   */
  public void clear( boolean shouldReleaseFrames ) {

    // Go through and remove any frames if requested.
    if ( shouldReleaseFrames ) {

      // Check keys for image frames and remove any referenced frames.
      for( String key : mEntries.keySet() ) {

        // Keys written by storeFrame look like "Image_Frame#_42", and stripping the prefix leaves
        // the frame number for FrameStorage. Any key with this prefix must end in text
        // Integer.decode accepts; otherwise NumberFormatException is thrown and the entries are
        // not cleared.
        if ( key.startsWith( ImageFrame ) ) {

          String frame = key.replace(ImageFrame, "");
          int frameId = Integer.decode(frame);

          // Remove the frame from frame storage.
          FrameStorage.getInstance().releaseFrame(frameId);
        }
      }
    }

    // Entries are always dropped. With shouldReleaseFrames false, the frames stay held in
    // FrameStorage.
    mEntries.clear();
  }


  /**
   * Create a shallow copy of the Data Dictionary.
   */
  public DataDictionary copy() {

    DataDictionary result = new DataDictionary();
    // clone copies the map but not the values, the same sharing rule as the copy constructor.
    result.mEntries = (HashMap<String, Object>) mEntries.clone();

    return result;
  }


  /**
   * Returns the frameNumber of the frame associated with the metadata.
   */
  public int getFrameNumber() {

    int result = 0;

    // FrameNumber must hold an Integer, or ClassCastException is thrown. An absent key gives 0,
    // which can't be told apart from frame 0.
    Integer number = (Integer)getValue(FrameNumber);
    if ( number != null ) {
      result = number.intValue();
    }

    return result;
  }


  /**
   * Get the keys for the items in the metadata.
   * @return
   *  A set of String objects containing the keys.
   */
  public Set<String> getKeys() {
    // The set is a live view of the map, so removing a key from it removes the entry.
    return mEntries.keySet();
  }


  /**
   * Return the maps used to hold the metadata.
   */
  public Map<String, Object> getMap() {

    // Returns the backing map itself, so changes made through it change this dictionary.
    return mEntries;
  }


  /**
   * Get a generic object representing the value.
   * @param key
   *  NonNull string representing the item to look for.
   * @return
   *  NULL if the key isn't found. Otherwise, the object mapped to the key.
   */
  public Object getValue(String key) {

    return mEntries.get(key);
  }


  /**
   * Merge the raw data into the existing dictionary.
   * @param data
   *  DataDictionary to merge with.
   */
  public void merge(DataDictionary data) {

    // For keys present in both dictionaries, data's value wins.
    mEntries.putAll(data.mEntries);
  }


  /**
   * Set an object value for a key. Will replace any existing object
   * if the same key is set a second time.
   * @param key
   *  NonNull Key value.
   * @param object
   *  Mapped value for a particular key.
   */
  public void setValue(String key, Object object) {

    mEntries.put(key, object);
  }


  /**
   * Store the frame in frame storage and add it to the DataDictionary as an ImageFrame,
   * keyed by the current frame number.
   */
  public boolean storeFrame(@NonNull byte[] frameBuffer) {
    boolean result = false;

    // FrameNumber must be set before storing a frame; without it, nothing is stored and false is
    // returned.
    Integer frameNumber = (Integer)getValue( FrameNumber );
    if ( frameNumber != null ) {

      FrameStorage frameStorage = FrameStorage.getInstance();

      // A null from FrameStorage also gives false and leaves the dictionary unchanged. The
      // ImageFrame wraps the returned shared buffer, not frameBuffer.
      byte[] sharedBuffer = frameStorage.storeFrame( frameNumber, frameBuffer );
      if ( sharedBuffer != null ) {

        // Create a new ImageFrame object that will be put into the metadata.
        final ImageFrame image = new ImageFrame(sharedBuffer,
                frameStorage.getFrameWidth(),
                frameStorage.getFrameHeight(),
                frameStorage.getFrameFormat());

        // Keep it an image within the metadata.
        String key = ImageFrame + Integer.toString( frameNumber.intValue() );

        // Add the image frame to the metadata.
        setValue(key, image);

        result = true;
      }

    }

    return result;
  }
}
