/*
 * Robolectric tests for MainActivity that drive it through button clicks, fake accelerometer
 * events, menu items and back key presses, then check the die face, the settings widgets, the
 * action bar and the stored settings. Each test gets a shadow sensor manager that already holds an
 * accelerometer, and an activity that has been set up on top of it. A roll is detected by clearing
 * the die image and checking whether a face was set again.
 */
package com.velreto.dice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The resting vector (0, 0, G) has a magnitude of 1 G, while (G, G, 0) has √2·G, about 1.41 G,
     * which is the strength the shake tests rely on.
     */
    private static final float G = SensorManager.GRAVITY_EARTH;
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ShadowSensorManager sensors;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        // The sensor is added before the activity is built, so it is already present from the
        // activity's first lifecycle calls.
        sensors.addSensor(accelerometer);
        // setup() runs the activity through create, start and resume, so the main layout and the
        // options menu are live.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void startShowsDieRollButtonAndSettingsItem() {
        assertEquals(R.drawable.dice_1, shadowOf(image().getDrawable()).getCreatedFromResId());
        assertEquals("Roll", ((TextView) activity.findViewById(R.id.button1)).getText().toString());
        assertFalse(upShown());
        assertTrue(settingsItemVisible());
    }

    @Test
    public void rollButtonShowsEveryFace() {
        Set<Integer> faces = new HashSet<>();
        // If each face is equally likely, the chance that 100 rolls miss some face is at most
        // 6·(5/6)^100, about 7·10^-8.
        for (int i = 0; i < 100; i++) {
            activity.findViewById(R.id.button1).performClick();
            faces.add(shadowOf(image().getDrawable()).getCreatedFromResId());
        }
        assertEquals(Set.of(R.drawable.dice_1, R.drawable.dice_2, R.drawable.dice_3,
                R.drawable.dice_4, R.drawable.dice_5, R.drawable.dice_6), faces);
    }

    @Test
    public void shakeRollsFromAboutOnePointFourGAtMostOncePerGap() {
        // Advancing 240 ms before the first shake lets it roll without waiting out the gap that is
        // measured from clock start.
        ShadowSystemClock.advanceBy(Duration.ofMillis(240));
        assertFalse(shakeRolls(0, 0, G));
        assertTrue(shakeRolls(G, G, 0));
        // 239 ms after the last roll is still inside the 240 ms gap, so no roll happens. One more
        // millisecond reaches 240 and the shake rolls again, which shows the gap is inclusive.
        ShadowSystemClock.advanceBy(Duration.ofMillis(239));
        assertFalse(shakeRolls(G, G, 0));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertTrue(shakeRolls(G, G, 0));

        ShadowSystemClock.advanceBy(Duration.ofMillis(240));
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        sensors.sendSensorEventToListeners(shake(G, G, 0));
        // A shake on the settings screen must not bring back the main layout. The missing image
        // view shows the settings layout is still in place.
        assertNull(activity.findViewById(R.id.imageView1));
    }

    @Test
    public void menuOpensSettingsFromCurrentValues() {
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // These are the defaults on a first start: shake on, progress 5 and the label "normal".
        assertTrue(checkBox().isChecked());
        assertTrue(seekBar().isEnabled());
        assertEquals(5, seekBar().getProgress());
        assertEquals("Shake intensity : normal", label());
        assertTrue(upShown());
        assertFalse(settingsItemVisible());
    }

    @Test
    public void checkBoxTurnsShakeOffAndOn() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(240));
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        checkBox().performClick();
        assertFalse(seekBar().isEnabled());
        // android.R.id.home is the Up item, which returns to the main screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(shakeRolls(G, G, 0));

        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertFalse(checkBox().isChecked());
        checkBox().performClick();
        assertTrue(seekBar().isEnabled());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(shakeRolls(G, G, 0));
    }

    @Test
    public void seekBarSetsGapAndLabel() {
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // The label shows progress minus 5, so 7 gives "+2" and 0 gives "-5", and 5 is shown as
        // "normal". Progress 7 also sets a gap of 320 ms, which is 80 ms above the 240 ms used at
        // progress 5.
        seekBar().setProgress(7);
        assertEquals("Shake intensity : +2", label());
        assertEquals(320, activity.shake_intensity);
        seekBar().setProgress(0);
        assertEquals("Shake intensity : -5", label());
    }

    @Test
    public void upAndBackReturnToMainAndBackOnMainFinishes() {
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(upShown());
        assertTrue(settingsItemVisible());
        // The image is cleared first, so a non-null drawable proves that the Roll button still
        // works after returning.
        image().setImageDrawable(null);
        activity.findViewById(R.id.button1).performClick();
        assertNotNull(image().getDrawable());

        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // A back press with a repeat count of 1 leaves the settings screen up. Only a count of 0
        // navigates back, and on the main screen it finishes the activity.
        back(1);
        assertNotNull(activity.findViewById(R.id.checkBox1));
        back(0);
        assertNotNull(activity.findViewById(R.id.button1));
        assertFalse(activity.isFinishing());
        back(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsAreKeptForTheNextStart() {
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        checkBox().performClick();
        seekBar().setProgress(8);
        // Full teardown, so the new instance can only get the values from stored settings.
        controller.pause().stop().destroy();

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertFalse(checkBox().isChecked());
        assertEquals(8, seekBar().getProgress());
        assertEquals("Shake intensity : +3", label());
    }

    @Test
    public void idsInRNameThePackedResources() throws Exception {
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue; // Robolectric's instrumentation adds an instance field.
                }
                // Each static R field must resolve to a packed resource whose type and entry names
                // match the nested class and field names.
                int id = field.getInt(null);
                assertEquals(type.getSimpleName() + "/" + field.getName(),
                        activity.getResources().getResourceTypeName(id) + "/"
                                + activity.getResources().getResourceEntryName(id));
            }
        }
    }

    private boolean shakeRolls(float x, float y, float z) {
        // The drawable is cleared first, so a non-null image afterwards can only come from a roll
        // caused by this event.
        image().setImageDrawable(null);
        sensors.sendSensorEventToListeners(shake(x, y, z));
        return image().getDrawable() != null;
    }

    private android.hardware.SensorEvent shake(float x, float y, float z) {
        return SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build();
    }

    private void back(int repeatCount) {
        // Only ACTION_DOWN is sent. Its repeat count lets a test tell a first press from a held
        // key.
        activity.dispatchKeyEvent(
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, repeatCount));
    }

    private boolean upShown() {
        // DISPLAY_HOME_AS_UP is a bit flag, so this tests that bit alone.
        return (activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private boolean settingsItemVisible() {
        // A fresh menu is built and run through both create and prepare on each call, so
        // visibility reflects the activity's current screen.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_settings).isVisible();
    }

    private ImageView image() {
        return activity.findViewById(R.id.imageView1);
    }

    private CheckBox checkBox() {
        return activity.findViewById(R.id.checkBox1);
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekBar_shake_intensity);
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.settings_text1)).getText().toString();
    }
}
