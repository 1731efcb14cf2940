/*
 * Home list tabs; filterRecordingFiles narrows the recordings differently for each one.
 */
package com.telvovex.app.presentation.screens.home

enum class RecordingTab { ALL, RECENT, TRANSCRIBED }
