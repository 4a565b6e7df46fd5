// Stand-in for myTarget SDK (com.my.target:mytarget-sdk), not served here: loads no ad.
// Only the members the project's code calls.
package com.my.target.common.models;

public interface IAdLoadingError {
    int getCode();

    String getMessage();
}
