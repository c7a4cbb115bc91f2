/*
 * An activity that inherits all its behavior from UnityPlayerNativeActivity unchanged.
 */
package com.calmedor.mj;

import com.unity3d.player.UnityPlayerNativeActivity;

public class UnityPlayerActivity extends UnityPlayerNativeActivity { 
}
