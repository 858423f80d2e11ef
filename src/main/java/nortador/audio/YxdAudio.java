/*
 * Plays short sound effects through one SoundPool and background music through one MediaPlayer.
 * Effects are registered under caller-chosen int keys: addSound creates the pool on first use and
 * stores the pool's sample id, and playSound stores the resulting stream id under the same key for
 * pauseSound and stopSound. The pool's AudioManager is also obtained only in initSoundPool, so the
 * effect-volume methods need an earlier addSound or clearSounds. Each public playBackMusic
 * overload ends the current track and then hands a new player to the private
 * playBackMusic(boolean), which applies the stored volume and looping and starts it.
 */
package nortador.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.util.SparseIntArray;

import java.io.IOException;

/**
 * 音效与背景音乐播放类
 */

public class YxdAudio {
    private Context context;
    /**
     * Applied to every new background player when it starts, so a level set with
     * setBackMusicVolume carries over to later tracks.
     */
    private float BackMusicVolume =1f;				//背景音乐音量
    
    /**
     * Set only by pauseBackMusic; replayBackMusic resumes only while it is true, and starting or
     * stopping a track clears it.
     */
    protected boolean isPause = false; //标记是否被暂停

    protected MediaPlayer bkMusic=null;
    protected SoundPool soundPool=null;
    /**
     * Caller key to the sample id returned by SoundPool.load.
     */
    protected SparseIntArray soundIdMap=new SparseIntArray();
    /**
     * Caller key to the stream id of that key's latest play; a new play overwrites it, so pause
     * and stop reach only the newest stream.
     */
    private SparseIntArray streamIdMap=new SparseIntArray();
    
    private AudioManager mgr;				
	private final static int DefaultPriority=1; 		//默认声音优先级
	public int soundPoolSize;
	//构造函数(音效池大小默认为10)
    public YxdAudio(Context context) {
        setCountext(context);
        soundPoolSize = 10;
    }
    
    //构造函数
    public YxdAudio(Context context,int soundPoolCount){
		setCountext(context);
		soundPoolSize = soundPoolCount;
    }

    //初始化SoundPool
    protected void initSoundPool(){
    	mgr=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
 	  	// Up to soundPoolSize streams can sound at once on the music stream; the third argument is
 	  	// the source quality.
 	  	soundPool= new SoundPool(soundPoolSize, AudioManager.STREAM_MUSIC, 100); 
 	  	
    }

    public Context getCountext() {
        return context;
    }

    public void setCountext(Context context) {
        this.context = context;

    }

    /**
     * 添加音效
     * @param key 音效key
     * @param resId 音效资源ID
     */
    public void addSound(int key,int resId){
    	if(soundPool==null) this.initSoundPool();
    	// The sample id is stored at once while SoundPool loads the data asynchronously; reusing a
    	// key replaces the id but leaves the old sample loaded.
    	soundIdMap.put(key,soundPool.load(context,resId,DefaultPriority));
    }

    public void addSound(int key,String url){
    	if(soundPool==null) this.initSoundPool();
        soundIdMap.put(key,soundPool.load(url,DefaultPriority));   	
    }
    
    public void addSound(int key,AssetFileDescriptor AssetFd){
    	if(soundPool==null) this.initSoundPool();
    	soundIdMap.put(key,soundPool.load(AssetFd, DefaultPriority));
    }

    /**
     * 移除音效
     * @param id
     */
    public void removeSound(int id){
    	// Only forgets the key; the sample stays in the pool until disposeSounds releases it.
    	soundIdMap.delete(id);
    }

    /**
     * 清除所有音效
     */
    public void clearSounds(){
    	this.disposeSounds();
    	// Recreating the pool right after release lets addSound and the volume methods keep
    	// working.
    	this.initSoundPool();
    }
    
	/**
	 * 获取音效当前音量
	 * @return
	 */
	public float getSoundCurrentVolume(){
		float streamVolumeCurrent=mgr.getStreamVolume(AudioManager.STREAM_MUSIC);  
		float streamVolumeMax=mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);   
		// Device volume as a fraction, e.g. current 9 of max 15 gives 0.6.
		return streamVolumeCurrent/streamVolumeMax;
	}
	/**
	 * 设置音效当前音量
	 * @param value 设置的音量(0.0-1.0)
	 */
	public void setSoundCurrentVolume(float value){

		float streamVolumeMax=mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);  
		// Truncates toward zero: max 15 and value 0.5 give 7.5, set as 7; flag 0 shows no system
		// volume UI.
		int currentVolume=(int)(streamVolumeMax*value);
		mgr.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume,0);   
	}
	
	
    /**
     * 播放音效
     * @param key 音效key
     * @param loop 循环次数
     */
    public void playSound(int key,int loop){
    	// The default volume follows the device's music stream level instead of a fixed value.
    	this.playSound(key, loop, this.getSoundCurrentVolume());
    }
    
    public void playSound(int key,int loop,float volume){
    	// An unregistered key yields sample id 0 from SparseIntArray.get; loop 0 plays once and -1
    	// repeats until stopped, at normal rate 1f.
    	streamIdMap.put(key,soundPool.play(soundIdMap.get(key), volume, volume, DefaultPriority, loop, 1f));
    }
    
    public void playSound(int key,int loop,float volleft,float volright){
    	streamIdMap.put(key,soundPool.play(soundIdMap.get(key), volleft, volright, DefaultPriority, loop, 1f));
    }
    
    /**
     * 暂停
     * @param key
     */
    public void pauseSound(int key){
    	// An unplayed key yields stream id 0.
    	soundPool.pause(streamIdMap.get(key));
    }

    /**
     * 停止播放
     * @param key
     */
    public void stopSound(int key){
    	soundPool.stop(streamIdMap.get(key));
    }
    
    //播放背景音乐
    private void playBackMusic(boolean looping){
    	if(bkMusic!=null){
    		bkMusic.setVolume(this.BackMusicVolume,this.BackMusicVolume);
    		bkMusic.setLooping(looping);
    		bkMusic.start();
    	    isPause = false;
    	}
    }

	/**
	 * 播放背景音乐(uri)
	 * @param uri
	 * @param looping 是否循环
	 */
	public void playBackMusic(Uri uri,boolean looping) {
		// The old player is released before a new one replaces the field.
		this.stopBackMusic();

		if(uri!=null){
    		// MediaPlayer.create returns a prepared player, or null on failure; the null guard in
    		// playBackMusic(boolean) then skips starting.
    		bkMusic= MediaPlayer.create(context, uri);
        	this.playBackMusic(looping);
    	}
	}

    /**
     * 播放背景音乐(RawId)
     * @param resId
     * @param looping 是否循环
     */
    public void playBackMusic(int resId,boolean looping) {
    	 this.stopBackMusic();
    	 bkMusic= MediaPlayer.create(context, resId);
    	 this.playBackMusic(looping);
    }
    
    /**
     * 播放背景音乐(Assets路径)
     * @param path
     * @param filename
     * @param looping 是否循环
     */
    public void playBackMusic(String path,String filename,boolean looping){
    	this.stopBackMusic();
    	AssetFileDescriptor fileDescriptor = null;
    	try {
			// An empty or null folder uses filename alone; otherwise they are joined, e.g. "music"
			// and "bg.mp3" give "music/bg.mp3".
			if(path!=null&&path.length()!=0){
				fileDescriptor = context.getAssets().openFd(path+"/"+filename);
			}
			else{
				fileDescriptor = context.getAssets().openFd(filename);
			}
			bkMusic=new MediaPlayer();
			// Offset and length select just this asset's bytes from the descriptor; the descriptor
			// is closed after the player takes them and before prepare.
			bkMusic.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
			fileDescriptor.close();
			// Synchronous prepare must finish before start; on IOException the trace is printed
			// and nothing starts.
			bkMusic.prepare();
			this.playBackMusic(looping);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 播放背景音乐(文件)
     * @param path
     * @param completion 播放完成监听事件
     * @param error 播放错误监听事件
     */
    public void playBackMusic(String path,MediaPlayer.OnCompletionListener completion,MediaPlayer.OnErrorListener error){
    	this.stopBackMusic();
    	try{

    	    bkMusic = new MediaPlayer();   //创建一个播放器
    	    bkMusic.setDataSource(path);	//放置资源路径
    	    bkMusic.prepare();					//准备播放
    	    
    	    bkMusic.setOnCompletionListener(completion);
    	    bkMusic.setOnErrorListener(error);
    	   
    	    // Always plays once, so the completion listener attached above can fire.
    	    this.playBackMusic(false);
    	    
    	}
    	catch(IOException ex){
    		ex.printStackTrace();
    		
    		
    	}
    	
    }

	/**
	 * 播放背景音乐(Url方式)
	 * @param url
	 * @param looping 是否循环
	 */	
	public void playBackMusic(String url,boolean looping) {
		// A null or empty url returns without stopping, so any current music keeps playing.
		if(url!=null&&url.length()>0){
			Uri uri = Uri.parse(url);
			this.playBackMusic(uri,looping);
		}
	}

    /**
     * 停止背景音乐
     */
	public void stopBackMusic(){
		if (bkMusic != null) {			//播放器不为空
    		try{
    			bkMusic.stop();
    		}
    		catch(Exception ex){}
    		bkMusic.release();
    		bkMusic=null;
			isPause = false;
    	}
	}
    
    /**
     * 暂停播放背景音乐
     */
    public void pauseBackMusic() {
    	if(bkMusic!=null){
    		bkMusic.pause();
    		isPause=true;
    	}
    }

    /**
     * 继续播放背景音乐
     */
    public void replayBackMusic(){
    	if(bkMusic!=null&&isPause){
    		bkMusic.start();
    		isPause=false;
    	}
    }

	public void setBackMusicVolume(float volume){
		if(bkMusic!=null){
			bkMusic.setVolume(volume, volume);
		}
		// Stored even with no player so the next track starts at this level.
		BackMusicVolume=volume;
	}
	
	public float getBackMusicVolume(){
		return BackMusicVolume;
	}
	
	public boolean isBackMusicPlaying(){
		boolean retValue=false;
		if(bkMusic!=null) retValue=bkMusic.isPlaying();    
		return retValue;
	}
	public boolean isBackMusicStopped(){
		// Also true while paused, since a paused player is not playing.
		boolean boolean1 =bkMusic==null||!(bkMusic.isPlaying());
		return boolean1;
	}
	
	public boolean isBackMusicLooping(){
		boolean retValue=false;
		if(bkMusic!=null) retValue=bkMusic.isLooping();
		return retValue;
	}

	//销毁
	public void dispose(){
		this.disposeSounds();
		this.disposeBackMusic();
	}
	//释放背景音乐
	public void disposeBackMusic(){
		if(bkMusic!=null){
			// Unlike stopBackMusic, stop is not wrapped in try and isPause is left as is.
			bkMusic.stop();
			bkMusic.release();
			bkMusic=null;
		}
	};
	//释放音效
	public void disposeSounds(){
		soundIdMap.clear();
		if(soundPool!=null){
			soundPool.release();
			soundPool=null;
		}
	};
	
}
