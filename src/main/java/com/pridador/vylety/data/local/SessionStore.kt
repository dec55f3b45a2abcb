package com.pridador.vylety.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** DataStore Preferences pro uloženou session. */
private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "vylety_session")
