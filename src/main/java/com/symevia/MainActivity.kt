package com.symevia

import com.facebook.react.ReactActivity

/** The app's one screen, on which React Native runs the JavaScript app. */
class MainActivity : ReactActivity()
