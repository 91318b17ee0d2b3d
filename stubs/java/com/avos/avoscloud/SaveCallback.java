// Stand-in for LeanCloud's SaveCallback (no registry serves the SDK).
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
