/*
 * Keeps an ordered list of image URLs and exposes it as a StateFlow. The list is persisted as a
 * JSON array under one key in the generation_history shared preferences. A single process-wide
 * instance loads the stored list once at construction. addImage and clearHistory then update the
 * flow and the stored copy together.
 */
package com.cymetia.imehubai.data.local

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HistoryManager private constructor(context: Context) {
    
    companion object {
        @Volatile
        private var INSTANCE: HistoryManager? = null
        
        fun getInstance(context: Context): HistoryManager {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside the lock stops two threads from both constructing one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: HistoryManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    private val prefs: SharedPreferences = context.getSharedPreferences("generation_history", Context.MODE_PRIVATE)
    private val gson = Gson()
    
    private val _history = MutableStateFlow<List<String>>(emptyList())
    val history: StateFlow<List<String>> = _history.asStateFlow()
    
    init {
        loadHistory()
    }
    
    private fun loadHistory() {
        // With nothing stored, the flow keeps its empty initial list.
        val json = prefs.getString("history_list", null)
        if (json != null) {
            val type = object : TypeToken<List<String>>() {}.type
            val list: List<String> = gson.fromJson(json, type)
            _history.value = list
        }
    }
    
    fun addImage(url: String) {
        val currentList = _history.value.toMutableList()
        // A URL that is already present is ignored, so it keeps its current position instead of
        // moving to the top.
        if (!currentList.contains(url)) {
            // Newest entries come first; adding c to [a, b] gives [c, a, b].
            currentList.add(0, url) // Add to top
            _history.value = currentList
            saveHistory(currentList)
        }
    }
    
    private fun saveHistory(list: List<String>) {
        val json = gson.toJson(list)
        prefs.edit().putString("history_list", json).apply()
    }
    
    fun clearHistory() {
        _history.value = emptyList()
        prefs.edit().remove("history_list").apply()
    }
}
