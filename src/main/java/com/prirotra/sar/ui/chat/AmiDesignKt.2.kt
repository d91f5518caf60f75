package com.prirotra.sar.ui.chat
