/*
 * Wraps one MMAPI Player that loops a background track. playTrack loads the fourth track once,
 * realizes and prefetches it, and starts it; playerUpdate restarts it on each END_OF_MEDIA while
 * listening is set. release tears the player down through its states and resets currentTrack to
 * -1, which forces the next playTrack to reload. muted is static, so every instance shares it, and
 * setting it true also releases this instance's player.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// 本类为声音的播放器类，实现了接口PlayerListener
public final class SoundPlayer implements PlayerListener {
  private Player player; // 音频播放器的声明
  private static boolean muted; // 指明是否播放声音
  private boolean listening = false; // 是否监听声音
  /**
   * Besides naming the loaded track, -1 marks that no player is loaded, which startPlayback checks
   * before touching player.
   */
  private int currentTrack = -1; // 当前声音的设置，初始值为-1,以后进行初始化声音类型

  // 声音文件的类型字符串，对应mimeIndexes
  private String[] mimeTypes = { "audio/midi", "audio/x-wav" };

  // 声音文件的目录
  private String[] trackPaths = { "/click.wav", "/clear.mid", "/move.mid", "/back.mid" };

  // 声音的类型索引指针，指向声音文件的类型字符串mimeTypes
  private int[] mimeIndexes = { 1, 0, 0, 0 };

  // 设置静音
  public final void setMuted(boolean mut) {
    muted = mut;
    if (mut) {
      // 如果静音，则释放声音资源
      release();
    }
  }

  // 停止播放声音
  public final void stop() {
    release();
  }

  // 内部方法，开始播放声音
  private void startPlayback() {
    if (!muted && currentTrack != -1) { // 没有静音
      try {
        player.start();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  // 播放背景音乐（参数不起作用，固定播放第3个声音文件并循环）
  public final void playTrack(int track, boolean loop) {
    // 如果没有静音
    if (!muted) {

      // The player is rebuilt only when another track, or none, is loaded; when track 3 is already
      // loaded the existing player is reused and only restarted below.
      if (currentTrack != 3) {

        release(); // 释放原来的声音资源
        currentTrack = 3;
        String trackPath = trackPaths[3];
        InputStream is = null;
        try {
        	
          // 获取资源对应的数据流
          is = this.getClass().getResourceAsStream(trackPath);

          // 创建音频播放器对象
          player = Manager.createPlayer(is, mimeTypes[mimeIndexes[3]]);

          listening = true;

          if (listening) {
            player.addPlayerListener(this); // 加入监听
          }
          
          // Realizing then prefetching brings the player to PREFETCHED, so the later start has its
          // resources ready.
          player.realize(); // 实现声音
          player.prefetch(); // 针对声音播放的实现动作预取
          
          is.close();
          System.gc();         
          
        } catch (Exception e) {
          e.printStackTrace(); // 错误
          // Loading failed: close the stream and any half-made player and forget the track, so the
          // next call loads it again.
          try {
            if (is != null) {
              is.close();
            }
          } catch (Exception x) {
            // already closed
          }
          // A failed load closes the stream and any half-made player, then marks no track as
          // loaded and returns before playback, so the next call loads it again.
          release();
          currentTrack = -1;
          return;
        }
      } else {
   
        // The track is already loaded, so this branch only logs the player state before falling
        // through to restart it.
        System.out.println( " Audio.getState()=" + player.getState()
        		         + " Player.STARTED=" + Player.STARTED
    		            + " Player.PREFETCHED=" + Player.PREFETCHED
    		            + " Player.UNREALIZED=" + Player.UNREALIZED
    		            + " Player.REALIZED=" + Player.REALIZED  );
      }
      currentTrack = 3;
      listening = true; // 进入监听状态
      startPlayback(); // 开始播放声音
    }
  }

  // 播放器事件回调
  public final void playerUpdate(Player source, String event, Object eventData) {
    // END_OF_MEDIA comes from PlayerListener; the listening check keeps a released player from
    // restarting.
    if (listening && END_OF_MEDIA.equals(event)) { // 监听到声音已经播放完毕
      startPlayback();
    }
  }

  // 释放所有资源
  public final void release() {
    if (player != null) {
      try {
        if (listening) {
          player.removePlayerListener(this); // 移去监听
        }
        // 播放器状态已经开始，表示已经获得音频资源，不论是否正在播放
        if (player.getState() == Player.STARTED) {
          player.stop(); // 停止播放器和声音
        }
        // Each check re-reads the state after the previous step: stop moves STARTED to PREFETCHED
        // and deallocate moves PREFETCHED to REALIZED. A playing player therefore passes through
        // stop, deallocate and close in turn.
        if (player.getState() == Player.PREFETCHED) {
          player.deallocate(); // 释放所有资源
        }
        if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) {
          player.close(); // 关闭播放器
        }
        // If any step above throws, the catch leaves player, currentTrack and listening as they
        // were.
        player = null;
        currentTrack = -1; // 当前声音回到初始状态
        listening = false; // 停止监听
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

}
