/*
 * Starts the host and checks that Godot's plugin registry holds the three plugins under their
 * names, each of the right class and bound to the host activity.
 */
package com.rensania.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.rensania.account.RampAccount;
import com.rensania.recorder.RampRecorder;
import com.rensania.updater.RampUpdater;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameHostTest {
  @Test
  public void godotRegistersTheManifestPluginsBoundToTheHost() {
    GameHost host = GameHost.start();
    assertEquals(RampAccount.class, GameHost.plugin("RampAccount").getClass());
    assertEquals(RampUpdater.class, GameHost.plugin("RampUpdater").getClass());
    assertEquals(RampRecorder.class, GameHost.plugin("RampRecorder").getClass());
    for (String name : new String[] {"RampAccount", "RampUpdater", "RampRecorder"}) {
      GodotPlugin plugin = GodotPluginRegistry.getPluginRegistry().getPlugin(name);
      // getActivity is reached through reflection and must return the very host instance.
      assertSame(host, ReflectionHelpers.callInstanceMethod(plugin, "getActivity"));
    }
  }
}
