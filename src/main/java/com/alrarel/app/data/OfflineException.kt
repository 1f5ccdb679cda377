package com.alrarel.app.data

import java.io.IOException

/** Thrown before a request is sent when the phone has no network with internet capability. */
class OfflineException : IOException()
