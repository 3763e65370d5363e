package com.calvotor.pnote;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Base of the game's activity: the Unity player activity, on which push launch data is handled by
 * the subclass through PnoteUtil.
 */
public class PnoteUnityActivity extends UnityPlayerActivity {
}
