/*
 * Bridges Android gamepad input to the game runner's native layer through RunnerJNILib. Key
 * presses are forwarded as mapped gamepad buttons, and L1 and Select also fire extra
 * keyboard-style events. Stick X/Y values pass through unchanged, and each time their thresholded
 * direction changes, a combined hat 0 report is sent. That hat report merges the last hat 0 values
 * from hat() with the stick directions, using static state shared by every device id.
 */
package com.personal.zalia;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.yoyogames.runner.RunnerJNILib;

public class ZPad {
    /**
     * Each holds -1, 0 or 1 from sign(); only AXIS_X and AXIS_Y updates change them.
     */
    private static int signX, signY; // -1,0,1
    private static float hatX, hatY; // last seen hat values

    /* ---------- Keys ---------- */
    public static void keyDown(int dev, int key) {
        e2("keyDown(dev,keycode)", dev, key);
        // L1 fires this extra KeyEvent and is still forwarded as a gamepad button below.
        if (key == KeyEvent.KEYCODE_BUTTON_L1) {
            RunnerJNILib.KeyEvent(0, 43, 79, 1281);
        }
        if (key == KeyEvent.KEYCODE_BUTTON_SELECT) {
            RunnerJNILib.onGPKeyDown(dev, 0);
            RunnerJNILib.KeyEvent(0, 100, 0, 1281);
        }
        // Every key reaches this line, so Select sends onGPKeyDown twice: once with button 0 and
        // once with 4 from map.
        RunnerJNILib.onGPKeyDown(dev, map(key));
    }

    public static void keyUp(int dev, int key) {
        e2("keyUp(dev,keycode)", dev, key);
        if (key == KeyEvent.KEYCODE_BUTTON_L1) {
            RunnerJNILib.KeyEvent(1, 43, 79, 1281);
        }
        if (key == KeyEvent.KEYCODE_BUTTON_SELECT) {
            RunnerJNILib.onGPKeyUp(dev, 0);
            RunnerJNILib.KeyEvent(1, 100, 0, 1281);
        }
        RunnerJNILib.onGPKeyUp(dev, map(key));
    }

    /* ---------- Mapping ---------- */
    public static int map(int k) {
        if (k == KeyEvent.KEYCODE_BUTTON_SELECT) return 4;
        if (k == KeyEvent.KEYCODE_DPAD_DOWN) return 32;
        // Keycodes other than Select and D-pad down pass through unchanged.
        return k; // fallback raw
    }

    /* ---------- Sticks / triggers ---------- */
    public static void axis(int dev, int axis, float v) {

        /* forward the axis, then report stick direction changes as a hat */
        RunnerJNILib.onGPNativeAxis(dev, axis, v);
        // The comparison is strict: 0.7 gives 1, 0.6 gives 0 and -0.61 gives -1, so a hat is
        // pushed only when the stick crosses these bounds.
        int s = sign(v);
        if (axis == MotionEvent.AXIS_X) {
            if (s != signX) {
                signX = s;
                push(dev);
            }
        } else if (axis == MotionEvent.AXIS_Y) {
            if (s != signY) {
                signY = s;
                push(dev);
            }
        }
    }

    private static int sign(float v) {
        return v > .6f ? 1 : v < -.6f ? -1 : 0;
    }

    // Sends hat 0, falling back to the stick direction where the hat is centred
    private static void push(int dev) {
        // A non-zero hat value wins: hatX=0 with signX=-1 sends -1, while hatX=1 with signX=-1
        // sends 1.
        float hx = hatX != 0 ? hatX : signX;
        float hy = hatY != 0 ? hatY : signY;
        RunnerJNILib.onGPNativeHat(dev, 0, hx, hy);
    }

    public static void hat(int dev, int index, float x, float y)
    {
        if (index == 0) {
            // store hat values, then send combined with stick direction
            hatX = x;
            hatY = y;
            push(dev);
        } else {
            // other hats are forwarded unchanged
            RunnerJNILib.onGPNativeHat(dev, index, x, y);
        }
    }

    /* ---------- Device life-cycle ---------- */
    public static void devAdded(int dev,
                                String name,
                                String desc,
                                int vendorId, int pid, int buttonMask, int axes, int hats)
    {
        e2("added name=" + name + " desc=" + desc, dev, vendorId);
        e2("  pid,btnmask", pid, buttonMask);
        e2("  axes,hats", axes, hats);
        RunnerJNILib.onGPDeviceAdded(dev, name, desc, vendorId, pid, buttonMask, axes, hats );
    }

    public static void devRemoved(int dev) {
        e2("removed dev", dev, 0);
        RunnerJNILib.onGPDeviceRemoved(dev);
    }

    /**
     * Only logs the event and forwards nothing.
     */
    public static void rawKey(KeyEvent e) {
        e2("activity key(keycode,action)",
                e.getKeyCode(), e.getAction());
        e2("  (source,deviceId)",
                e.getSource(), e.getDeviceId());
    }

    public static void e2(String text,
                          int first,
                          int second) {
        // Writes at error level under the ZPAD tag, as the text followed by both numbers separated
        // by spaces.
        Log.e("ZPAD",
                text + " " + first + " " + second);

    }

}
