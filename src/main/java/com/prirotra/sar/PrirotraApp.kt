package com.prirotra.sar

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class PrirotraApp : Hilt_PrirotraApp()
