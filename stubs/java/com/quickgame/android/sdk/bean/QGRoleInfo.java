// Stand-in for the QuickGame SDK's QGRoleInfo, which cannot be had here: callers only make
// empty ones.
package com.quickgame.android.sdk.bean;

public class QGRoleInfo {
}
