package com.altalix.audio
