// Stand-in for Crashlytics' Answers kit (usage statistics SDK): does nothing.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
