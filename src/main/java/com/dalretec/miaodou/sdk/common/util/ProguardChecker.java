/*
 * Reports whether this class runs under a changed name: it logs the simple class name it sees,
 * returns false while that name is still "ProguardChecker" and true otherwise.
 */
package com.dalretec.miaodou.sdk.common.util;

public class ProguardChecker
{
    private final String TAG = this.getClass().getSimpleName();

    public boolean iAmProguarded()
    {
        MDLog.info(this.TAG, "Class name : " + this.getClass().getSimpleName());

        if (this.getClass().getSimpleName().equals("ProguardChecker"))
        {
            return (false);
        }
        return (true);
    }
}
