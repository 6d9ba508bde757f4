/* Stand-in for the Facebook Android SDK's com.facebook.share.model.ShareContent (base of what a ShareDialog shows). */
package com.facebook.share.model;

public abstract class ShareContent {
}
