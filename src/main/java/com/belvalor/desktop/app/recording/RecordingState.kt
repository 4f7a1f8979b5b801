/*
 * Idle means no recording; Paused keeps ffmpeg running but writes no frames.
 */
package com.belvalor.desktop.app.recording

/**
 * The three states of the screen recorder.
 */
enum class RecordingState { Idle, Recording, Paused }
