package com.rensania.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.security.Security;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotHost;
import org.godotengine.godot.GodotRenderView;
import org.godotengine.godot.input.GodotInputHandler;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the Godot engine's host activity, which can't run here (the engine is native). It
 * creates Godot, hands it a render view, and lets Godot's own plugin registry load the plugins
 * that the manifest names. start() also sets up the device parts that Robolectric lacks: free
 * storage, the AVC and AAC encoders, the Android keystore and the credential provider.
 */
public class GameHost extends Activity implements GodotHost {
  private Godot godot;

  /** Sets up the device and starts a visible host activity. */
  public static GameHost start() {
    ReflectionHelpers.setStaticField(GodotPluginRegistry.class, "instance", null);
    Context app = RuntimeEnvironment.getApplication();
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, DeviceCodec.ENCODER);
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, DeviceCodec.ENCODER);
    DeviceKeyStore.KEYS.clear();
    Security.removeProvider(DeviceKeyStore.NAME);
    Security.addProvider(new DeviceKeyStore());
    // A device without the framework credential service: the library asks the package's provider.
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
    ServiceInfo service = new ServiceInfo();
    service.packageName = app.getPackageName();
    service.name = SignInProvider.class.getName();
    service.metaData = new Bundle();
    service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", SignInProvider.class.getName());
    shadowOf(app.getPackageManager()).addOrUpdateService(service);
    SignInProvider.account = null;
    SignInProvider.clears = 0;
    return Robolectric.buildActivity(GameHost.class).setup().get();
  }

  @SuppressWarnings("unchecked")
  public static <T extends GodotPlugin> T plugin(String name) {
    return (T) GodotPluginRegistry.getPluginRegistry().getPlugin(name);
  }

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    godot = new Godot(this);
    SurfaceView view = new GameView(this);
    setContentView(view);
    godot.setRenderView(new RenderView(view));
    godot.onCreate(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    godot.onResume(this);
  }

  @Override
  protected void onPause() {
    godot.onPause(this);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    godot.onDestroy(this);
    super.onDestroy();
  }

  @Override
  public Activity getActivity() {
    return this;
  }

  @Override
  public Godot getGodot() {
    return godot;
  }

  /** The game's view, whose surface is the window's, so that PixelCopy can read it. */
  private static final class GameView extends SurfaceView {
    private final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
      @Override
      public Surface getSurface() {
        return getViewRootImpl().mSurface;
      }
    };

    GameView(Context context) {
      super(context);
    }

    @Override
    public SurfaceHolder getHolder() {
      return holder;
    }
  }

  /** The engine's render view: it only hands out the view; the renderer is native. */
  private static final class RenderView implements GodotRenderView {
    private final SurfaceView view;

    RenderView(SurfaceView view) {
      this.view = view;
    }

    @Override public SurfaceView getView() { return view; }
    @Override public void initInputDevices() {}
    @Override public void startRenderer() {}
    @Override public void queueOnRenderThread(Runnable event) {}
    @Override public void onActivityPaused() {}
    @Override public void onActivityStopped() {}
    @Override public void onActivityResumed() {}
    @Override public void onActivityStarted() {}
    @Override public void onActivityDestroyed() {}
    @Override public void onBackPressed() {}
    @Override public GodotInputHandler getInputHandler() { return null; }
    @Override public void configurePointerIcon(int id, String path, float x, float y) {}
    @Override public void setPointerIcon(int id) {}
  }
}
