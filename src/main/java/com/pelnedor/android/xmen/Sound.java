/*
 * Plays background music through one MediaPlayer and short effects through a SoundPool, as a
 * process-wide singleton driven by an XML descriptor that lists bgm and se ids with source paths
 * and a version. initialize parses the descriptor. If its version is higher than the
 * game.sound.version property, it downloads every source in an AsyncTask behind a progress dialog
 * and then calls loadSound; otherwise it calls loadSound at once. loadSound maps each id to a
 * downloaded file under game.resource.path, falling back to the bgm/ or se/ assets, and starts the
 * opening track. Every play requests audio focus first. initialize must run before any play or
 * lifecycle call, because they read mActivity and mAudioManager; releasePlayer ends the instance.
 */
package com.pelnedor.android.xmen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.HTTPRequest;
import com.pelnedor.android.util.LogUtil;
import com.pelnedor.android.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

final class Sound implements MediaPlayer.OnCompletionListener
{
    /* Constants */
    private static final String TAG = "Sound";

    /* Members */
    private static Sound sSound = null;

    /**
     * Single player for background music; this instance is its completion listener, and
     * releasePlayer sets it to null, which is why the pause and start paths check it.
     */
    private MediaPlayer mPlayer = null;
    /**
     * Created by loadSound with one stream per effect in the descriptor; null until then, so pause
     * and resume skip it.
     */
    private SoundPool   mSoundPool = null;
    /**
     * Remaining repeats of a counted track: playBGM stores loop - 1 and onCompletion decrements
     * it. With loop 3 it is 2, and the track restarts at 2, 1 and 0, so it plays four times in
     * all. A negative loop leaves the previous value untouched.
     */
    private Integer     mNumberOfLoop = -1;
    /**
     * Id of the track last started, with 0 meaning none; playBGM skips a request for this same id,
     * and onCompletion resets it to 0 when nothing follows.
     */
    private Integer     mCurrent = 0;
    /**
     * Id to play once the current track's counted repeats run out; 0 means nothing follows.
     */
    private Integer     mAfter = 0;
    private Map<String, Boolean> mConfig = new HashMap<String, Boolean>();
    /**
     * Descriptor se id to the sound id returned by SoundPool.load; only effects that loaded are
     * present.
     */
    private Map<String, Integer> mSePool = new HashMap<String, Integer>();
    /**
     * Descriptor bgm id to either an absolute path of a downloaded file or a bare file name that
     * playBGM opens under the bgm/ assets folder.
     */
    private Map<String, String> mBgmPool = new HashMap<String, String>();
    /**
     * Reverse maps from file name to descriptor id, filled by loadSound and read by getSeId and
     * getBgmId.
     */
    private Map<String, String> mRevSe = new HashMap<String, String>();
    private Map<String, String> mRevBgm = new HashMap<String, String>();
    private AssetManager mAssetManager = null;
    /**
     * Non-null while a download task is pending; onPostExecute clears it, so onDestroy only
     * cancels a task that has not finished.
     */
    private SoundDownloadTask mSoundDownload = null;
    private Activity mActivity = null;
    private AudioManager mAudioManager = null;
    private AudioManager.OnAudioFocusChangeListener mAFChangeListener = null;
    /**
     * Set by onStop and cleared by onResume; while set, effects are silent and a regained focus
     * does not restart music.
     */
    private boolean mInBackground = false;

    /**
     * Private so that getInstance is the only way to obtain the shared object.
     */
    private Sound(){
        if (mPlayer == null) {
            this.mPlayer = new MediaPlayer();
            this.mPlayer.setOnCompletionListener(this);
            // reset leaves the new player in its Idle state until playBGM sets a data source.
            this.mPlayer.reset();
        }// end if
    }

    /**
     * Synchronized, so two threads making the first call get the same object; after releasePlayer
     * clears sSound, the next call builds a fresh one.
     */
    public static synchronized Sound getInstance(){
        if(sSound == null){
            sSound = new Sound();
        }// end if

        return sSound;
    }// end getInstance

    /*
     * Activity Lifecycle Methods
     */
    public void onResume() {
        // Resumes music and paused effect streams, subject to the sound setting and audio focus,
        // before effects are allowed again.
        startPlayer();
        mInBackground = false;
    }

    public void onPause() {
        pausePlayer();
    }

    /**
     * Unlike onPause, this also marks the app as backgrounded, which keeps later focus gains from
     * restarting music.
     */
    public void onStop() {
        pausePlayer();
        mInBackground = true;
    }

    /**
     * Sets up audio focus handling and then either starts a download or loads sounds directly;
     * with a descriptor that fails to parse, nothing is loaded and the pools stay empty.
     */
    public void initialize(Activity activity, String xmlDesc)
    {
        mActivity = activity;
        mAudioManager = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
        // One listener object is kept so that the same instance is passed to every
        // requestAudioFocus call and to abandonAudioFocus.
        mAFChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // resume playback
                    Log.v("SoundDebug", "Audio Gained");
                    // Undoes a duck: back to the user's music level.
                    updateVolume();
                    if (!mInBackground) {
                        startPlayer();
                    }// end if
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time: pause playback
                    Log.v("SoundDebug", "Audio Lost");
                    pausePlayer();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus for a short time, but we have to stop playback
                    Log.v("SoundDebug", "Audio Lost Transient");
                    pausePlayer();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lost focus for a short time, but it's ok to keep playing at an attenuated level
                    Log.v("SoundDebug", "Audio Duck");
                    // Ducking only lowers a player that is currently playing; a later gain
                    // restores the saved level through updateVolume.
                    if(Sound.this.mPlayer.isPlaying()) {
                        Sound.this.mPlayer.setVolume(0.1f, 0.1f);
                    }// end if
                    break;
                }// end switch
            }// end onAudioFocusChange
        };

        String soundVersion = GameProperties.getInstance().getProperty("game.sound.version");

        // A missing property leaves the local version at 0, so any descriptor version above 0
        // triggers a download.
        float version = 0;
        if(soundVersion != null) {
            version = Float.valueOf(soundVersion);
        }// end if

        // processing descriptor as an independent object
        SoundDescriptor descriptor = new SoundDescriptor(xmlDesc);

        if(descriptor.isSuccessful()) {
            Resources res = activity.getResources();
            mAssetManager = res.getAssets();
            
            float serverVersion = descriptor.getVersion();
            // Example: property "1.0" with descriptor version 1.5 downloads first; with 1.0 the
            // sounds load directly, because equal versions do not download.
            if(serverVersion > version) {
                try {
                    mSoundDownload = new SoundDownloadTask(activity, descriptor);
                    mSoundDownload.execute();
                }catch(Exception e) {
                    LogUtil.e(TAG, e.getMessage(), e);

                    if(mSoundDownload != null) {
                        mSoundDownload.cancel(true);
                        mSoundDownload = null;
                    }// end if
                }// end try/catch
            } else {
                loadSound(descriptor);
            }// end if
        } else {
            LogUtil.e(TAG, "Cannot read sound descriptor.  No sound loaded");
        }// end if
    }// end initialize

    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        if(mSoundDownload != null) {
            // A cancelled AsyncTask skips onPostExecute, so loadSound does not run after release,
            // and its dialog is dismissed here, while the activity's window is still there.
            mSoundDownload.cancel(true);
            if(mSoundDownload.mProgressDialog != null) {
                mSoundDownload.mProgressDialog.dismiss();
            }// end if
        }// end if
        releasePlayer();
    }// end onDestroy

    /**
     * Public methods
     */
    // Pull the preferences' music level and set it once.
    public void updateVolume() {
        // Falls back to full volume, 1.0, when the preference has never been saved.
        float volume = mActivity.getPreferences(Context.MODE_PRIVATE).getFloat("user.pref.sound.bgm", 1.0f);
        LogUtil.d("Volume", "Pulled music level:" + volume);
        mPlayer.setVolume(volume, volume);
    }// end updateVolume

    public void playBGM(int bgmid, Integer loop){
        // A sound state of 1, which is also the default, means sound is on; any other value skips
        // playback and only logs.
        if(mActivity.getPreferences(Context.MODE_PRIVATE).getInt("user.pref.sound.state", 1) == 1){
            LogUtil.d(TAG, "playBGM(" + bgmid + "," + loop + ")");
            int result = mAudioManager.requestAudioFocus(mAFChangeListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                try{
                    // mCurrent changes before the track loads, so if loading throws below, this id
                    // still counts as current and a repeat request for it is skipped.
                    if(mCurrent != bgmid) {
                        mCurrent = bgmid;
                        // An id not in mBgmPool gives a null path, and new File(null) then throws
                        // a NullPointerException, which the catch below logs.
                        String filePath = mBgmPool.get(String.valueOf(bgmid));
                        File soundFile = new File(filePath);

                        // The player must return to Idle through stop and reset before it accepts
                        // a new data source.
                        mPlayer.stop();
                        mPlayer.reset();

                        // An existing absolute path is a downloaded file; otherwise the stored
                        // bare name is opened from the bgm/ assets folder.
                        if(soundFile.exists()){
                            LogUtil.d(TAG, "Play BGM: " + filePath);
                            mPlayer.setDataSource(filePath);
                        }else{
                            LogUtil.d(TAG, "Play BGM: " + filePath);
                            AssetFileDescriptor afd = mAssetManager.openFd("bgm/" + filePath);
                            mPlayer.setDataSource(
                                afd.getFileDescriptor(), 
                                afd.getStartOffset(), 
                                afd.getLength());

                            // The asset descriptor is closed once setDataSource has received its
                            // file descriptor, offset and length.
                            afd.close();
                        }// end if
                        // A negative loop lets the player repeat by itself; a count of zero or
                        // more is handled by onCompletion restarting the track.
                        if(loop < 0){
                            mPlayer.setLooping(true);
                        } else if(loop >= 0) {
                            mNumberOfLoop = loop - 1;
                            mPlayer.setLooping(false);
                        }else
                            mPlayer.setLooping(false);

                        // Synchronous prepare; for a missing or unreadable source it throws, the
                        // catch logs it, and no track plays.
                        mPlayer.prepare();

                        // Applies the saved music level for each new track, since a duck may have
                        // lowered the player's volume.
                        float volume = mActivity.getPreferences(Context.MODE_PRIVATE).getFloat("user.pref.sound.bgm", 1.0f);
                        mPlayer.setVolume(volume, volume);
                        mPlayer.start();

                    } else {
                        LogUtil.d(TAG, "BGM #" + bgmid + " is already playing.");
                    }// end if
                }catch(Exception e){
                    LogUtil.e(TAG, e.getMessage(), e);
                }// end try-catch
            } else {
                // Fail to gain focus.
                Log.v("SoundDebug", "Request denied.");
            }// end if
        } else {
            LogUtil.d(TAG, "playBGM(" + bgmid + "," + loop + ") failed: Sound disabled.");
        }// end if
    }// end playBGM()

    /**
     * Plays the effect registered under serial once, at the saved effect level, if sound is on,
     * focus is granted and the app is in the foreground.
     */
    public void playSE(int serial){
        if(mActivity.getPreferences(Context.MODE_PRIVATE).getInt("user.pref.sound.state", 1) == 1){
            LogUtil.d(TAG, "playSE(" + serial + ")");
            int result = mAudioManager.requestAudioFocus(mAFChangeListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                String playID = String.valueOf(serial);
                float volume = mActivity.getPreferences(Context.MODE_PRIVATE).getFloat("user.pref.sound.sfx", 1.0f);
                // Unknown serials, and effects whose asset failed to load, are ignored without a
                // log line.
                if(mSePool.containsKey(playID)){
                    int soundId = mSePool.get(playID);
                    // no sound effects while in background
                    if (!mInBackground) {
                        // Arguments after the two volumes are priority 0, loop 0 (play once, no
                        // repeat) and rate 1 (normal speed).
                        mSoundPool.play(soundId, volume, volume, 0, 0, 1);
                    }// end if
                }// end if
            }// end if
        } else {
            LogUtil.d(TAG, "playSE(" + serial + ") failed: Sound disabled.");
        }// end if
    }// end playSE()

    /**
     * The stored id is only used when a track completes with no counted repeats left; onCompletion
     * clears it after use.
     */
    public void setAfterBGM(Integer afterId) {
        mAfter = afterId;
    }// end setAfterBGM()

    /*
     *  Callback
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Three cases: no repeats and nothing queued marks no track as current; no repeats with a
        // queued id plays that id once; otherwise the same track restarts and one repeat is used
        // up.
        if(mNumberOfLoop < 0 && mAfter == 0){
            mCurrent = 0;
        } else if(mNumberOfLoop < 0 && mAfter > 0){
            // Passing loop 0 stores -1 repeats, so the queued track plays once; if it equals the
            // current id, playBGM skips it.
            playBGM(mAfter, 0);
            mAfter = 0;
        } else if(mNumberOfLoop >= 0) {
            if(mPlayer.isPlaying() == false && mPlayer != null)
                mPlayer.start();

            mNumberOfLoop--;
        }// end if
    }// end onCompletion

    /**
     * Null-safe for use after releasePlayer; autoPause pauses every active effect stream so that
     * autoResume can bring them back.
     */
    public void pausePlayer() {
        if(mPlayer != null) {
            if(mPlayer.isPlaying()){
                mPlayer.pause();
            }// end if
        }// end if

        if(mSoundPool != null) {
            mSoundPool.autoPause();
        }// end if
    }// end pausePlayer

    /**
     * Also called when focus is regained; it requests focus again and restarts only a player that
     * is not already playing.
     */
    public void startPlayer() {

        // for onPause() -> onResume() interval.
        if(mActivity.getPreferences(Context.MODE_PRIVATE).getInt("user.pref.sound.state", 1) == 1) {

            int result = mAudioManager.requestAudioFocus(mAFChangeListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if(mPlayer != null) {
                    if(mPlayer.isPlaying() == false) {
                        mPlayer.start();
                    }// end if
                }// end if

                if(mSoundPool != null) {
                    mSoundPool.autoResume();
                }// end if
            }// end if
        }// end if
    }// end startPlayer

    /**
     * Also gives up audio focus and detaches the singleton, so later callers get a fresh instance
     * rather than one with released players.
     */
    public void releasePlayer() {

        // Focus is given up first, so the listener no longer receives focus changes for the
        // players released below.
        if(mAudioManager != null) {
            mAudioManager.abandonAudioFocus(mAFChangeListener);
        }// end if

        if(mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }// end if

        if(mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }// end if

        if(sSound != null) {
            sSound = null;
        }// end if
    }// end releasePlayer

    /*
     * Inner Class
     */
    private class SoundDescriptor {
        /**
         * Version from the sound element's version attribute; it stays 0 if there is no such
         * element.
         */
        private float mVersion = 0;
        private Map<String, String> mBgm = new HashMap<String, String>();
        private Map<String, String> mSe = new HashMap<String, String>();
        private boolean mSuccess = false;

        /**
         * Parses at construction; callers must check isSuccessful before using the maps.
         */
        public SoundDescriptor(String xmlDesc) {
            super();
            mSuccess = parseXmlDesc(xmlDesc);
        }// end SoundDescriptor();

        public boolean isSuccessful() {
            return mSuccess;
        }// end isSuccessful()

        public float getVersion() {
            return mVersion;
        }// end getVersion()

        public Map<String, String> getBgm() {
            return mBgm;
        }// end getBgm()

        public Map<String, String> getSe() {
            return mSe;
        }// end getSe()

        /**
         * Walks the pull events once. A sound tag sets the version, and bgm and se tags add
         * id-to-source pairs, with a later duplicate id replacing the earlier one. Other tags are
         * ignored. Example: <sound version="2"><bgm id="1" source="m/title.mp3"/></sound> gives
         * version 2 and bgm {1=m/title.mp3}. It returns true only if END_DOCUMENT is reached
         * without an exception; null input returns false.
         */
        private boolean parseXmlDesc(String xmlDesc) {
            boolean success = false;
            if(xmlDesc != null) {
                XmlPullParser parser = Xml.newPullParser();

                try{
                    parser.setInput(new StringReader(xmlDesc));
                    int event = parser.getEventType();

                    while(event != XmlPullParser.END_DOCUMENT) {
                        // Non-tag events such as text have a null name, so the null check must
                        // come before equals.
                        if(parser.getName() != null && event == XmlPullParser.START_TAG) {
                            if(parser.getName().equals("sound")) {
                                // A sound tag without a version attribute makes parseFloat throw,
                                // which the catch turns into a failed parse.
                                mVersion = Float.parseFloat(parser.getAttributeValue(null, "version"));
                            }else {
                                String id = parser.getAttributeValue(null, "id");
                                String source = parser.getAttributeValue(null, "source");

                                if(parser.getName().equals("bgm")) {
                                    mBgm.put(id, source);
                                } else if(parser.getName().equals("se")){
                                    mSe.put(id, source);
                                }// end if
                            }// end if
                        }// end if
                        event = parser.next();
                    }// end while
                    success = true;

                }catch(Exception e) {
                    LogUtil.e(TAG, e.getMessage(), e);
                }// end try/catch
            }// end if

            return success;
        }// end parseXmlDesc()
    }// end SoundDescriptor

    /**
     * Must run on the main thread, as it does here from initialize and from onPostExecute, because
     * it ends by starting playback.
     */
    private void loadSound(SoundDescriptor descriptor)
    {
        Map<String, String> bgm = descriptor.getBgm();
        Map<String, String> se = descriptor.getSe();

        // Any earlier pool is released first, so reloading does not leak its native resources.
        if(mSoundPool != null)
            mSoundPool.release();

        mSoundPool = new SoundPool(se.size(), AudioManager.STREAM_MUSIC, 0);

        LogUtil.d(TAG,"SE Files : " + se.size());

        Set<String> seset = se.keySet();
        Iterator<String> seiter = seset.iterator();
        String sekey = null;
        while(seiter.hasNext()) {
            sekey = seiter.next();
            // The property is joined to the file name with no separator added, so it must end with
            // one. A null property yields the string "null" plus the name, which never exists, so
            // assets are used.
            String resPath = GameProperties.getInstance().getProperty("game.resource.path");
            String fname = Util.getFileNameFromPath(se.get(sekey));
            String fpath = resPath + fname;

            File soundFile = new File(fpath);
            if(soundFile.exists()){
                // SoundPool loads asynchronously; the id is returned at once, and a playSE call
                // before decoding finishes may produce no sound.
                int soundId = mSoundPool.load(fpath, 1);
                mSePool.put(sekey, soundId);
                mRevSe.put(fname, sekey);
                LogUtil.d(TAG, "SE: " + fname + " => " + sekey);
                LogUtil.d(TAG, "Loaded " + fpath + " as " + soundId);
            }else{
                try{
                    AssetFileDescriptor afd = mAssetManager.openFd("se/" + fname);
                    int soundId = mSoundPool.load(afd, 1);
                    mSePool.put(sekey, soundId);
                    mRevSe.put(fname, sekey);
                    LogUtil.d(TAG, "SE: " + fname + " => " + sekey);
                    afd.close();
                    LogUtil.d(TAG, "Loaded " + fname + " as " + soundId);

                }catch(IOException e){
                    LogUtil.d(TAG, "Cannot load " + fname);
                }// end try/catch
            }// end if
        }// end while

        LogUtil.d(TAG,"BGM Files : " + bgm.size());

        Set<String> bgmset = bgm.keySet();
        Iterator<String> bgmiter = bgmset.iterator();
        String bgmkey = null;
        String fpath = null;
        while(bgmiter.hasNext()) {
            bgmkey = bgmiter.next();
            String resPath = GameProperties.getInstance().getProperty("game.resource.path");
            String fname = Util.getFileNameFromPath(bgm.get(bgmkey));
            fpath = resPath + fname;

            File soundFile = new File(fpath);
            if(soundFile.exists()){
                mBgmPool.put(bgmkey, fpath);
                LogUtil.d(TAG,"Founded : " + fpath);
            }else {
                // Only the bare name is kept here; playBGM adds the bgm/ prefix when it opens the
                // asset.
                mBgmPool.put(bgmkey, fname);
                LogUtil.d(TAG,"Founded : " + fname);
            }// end if

            // Keyed by bare file name whichever path was stored, so getBgmId works for downloaded
            // files and assets alike.
            mRevBgm.put(fname, bgmkey);
            LogUtil.d(TAG, "BGM: " + fname + " => " + bgmkey);
        }// end while

        // Play opening BGM.
        String soundBgmProp = GameProperties.getInstance().getProperty("game.sound.bgm", null);
        // Falls back to id 1 when game.sound.bgm is unset; loop -1 makes the opening track repeat
        // until another is chosen.
        playBGM((soundBgmProp != null ? Integer.valueOf(soundBgmProp) : 1), -1);
    }// end loadSound()

    /**
     * Adds ".mp3" to the given name before lookup, so getBgmId("title") finds the entry for
     * title.mp3 and returns null if none exists.
     */
    public String getBgmId (String bgmName) {
        String result = null;
        try {
            result = mRevBgm.get(bgmName + ".mp3");
        } catch (Exception e) {
            LogUtil.e(TAG, "getBgmId: couldn't find " + bgmName);
            result = null;
        }// end try/catch
        return result;
    }// end getBgmId()

    /**
     * Same lookup as getBgmId against the effect file names; getSeId("hit") reads the entry for
     * hit.mp3.
     */
    public String getSeId (String seName) {
        String result = null;
        try {
            result = mRevSe.get(seName + ".mp3");
        } catch (Exception e) {
            LogUtil.e(TAG, "getSeId: couldn't find " + seName);
            result = null;
        }// end try/catch
        return result;
    }// end getSeId()

    /*
     * AsyncTask Implementation
     */
    private class SoundDownloadTask extends AsyncTask<String, Void, Void> {
        private static final String TAG = "SoundDownloadTask";

        private Activity mActivityContext = null;
        private ProgressDialog mProgressDialog = null;
        private SoundDescriptor mSoundDescriptor = null;

        /**
         * Holds the activity for the dialog, the HTTP helper and fileList, and the parsed
         * descriptor that loadSound uses afterwards.
         */
        public SoundDownloadTask(Activity context, SoundDescriptor desc) {
            mActivityContext = context;
            mSoundDescriptor = desc;
        }// end SoundDownloadTask

        /**
         * Runs on the main thread before the download; the two flags make the dialog indeterminate
         * and not cancelable.
         */
        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.show(mActivityContext,
                    mActivityContext.getString(com.pelnedor.android.xmen.lib.R.string.dialog_in_progress),
                    mActivityContext.getString(com.pelnedor.android.xmen.lib.R.string.dialog_load_message),
                    true, false);
        }// end onPreExecute()

        @Override
        protected Void doInBackground(String... xml) {
            LogUtil.i(TAG, "Loading Sounds...");
            String gameUrl = GameProperties.getInstance().getProperty("game.url");

            try {
                Map<String, String> bgm = mSoundDescriptor.getBgm();
                Map<String, String> se = mSoundDescriptor.getSe();
                HTTPRequest http = new HTTPRequest(mActivityContext);

                Set<String> bgmset = bgm.keySet();
                Iterator<String> bgmiter = bgmset.iterator();
                String bgmkey = null;
                String filename = null;
                String source = null;

                while(bgmiter.hasNext()) {
                    bgmkey = bgmiter.next();
                    source = bgm.get(bgmkey);
                    filename = Util.getFileNameFromPath(source);
                    LogUtil.d(TAG,"Saving " + filename);
                    http.fileDownload(gameUrl + source, filename);
                }// end while

                Set<String> seset = se.keySet();
                Iterator<String> seiter = seset.iterator();
                String sekey = null;

                while(seiter.hasNext()) {
                    sekey = seiter.next();
                    source = se.get(sekey);
                    filename = Util.getFileNameFromPath(source);
                    LogUtil.d(TAG,"Saving " + filename);
                    http.fileDownload(gameUrl + source, filename);
                }// end while

                // Logs the names of the app's private files as a check after downloading.
                String[] files = mActivityContext.fileList();
                for(int i=0; i < files.length; i++) {
                    LogUtil.d(TAG,"Saved file: " + files[i]);
                }//end for
            }catch(Exception e) {
                LogUtil.e(TAG, e.getMessage(), e);
            }// end try/catch

            return null;
        }// end doInBackground()

        @Override
        protected void onPostExecute(Void result)
        {
            if(mProgressDialog != null){
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }// end if

            // Cleared before loading so that a later onDestroy finds no pending task to cancel.
            mSoundDownload = null;
            loadSound(mSoundDescriptor);
        }// end onPostExecute()
    }// end SoundDownloadTask
}// end Sound
