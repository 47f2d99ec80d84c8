package com.renriro.app.data
