/*
 * Stores one user token string in a private SharedPreferences file and reads it back, logging each
 * outcome. saveToken is the single write path: clearToken reuses it with null, and an empty string
 * also deletes the key instead of storing it. Reads go through getToken, and getValidToken adds
 * the length check of isValidToken on top, so callers that need a usable token should call
 * getValidToken rather than getToken. Each storage method catches exceptions and returns false or
 * null instead of throwing.
 */
package io.dcloud.uniplugin.drama.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

object TokenUtils {
    
    private const val PREF_NAME = "drama_token_prefs"
    private const val KEY_TOKEN = "user_token"
    private const val TAG = "TokenUtils"
    
    /**
     * 获取SharedPreferences实例
     */
    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }
    
    /**
     * 保存Token到原生存储
     */
    fun saveToken(context: Context, token: String?): Boolean {
        return try {
            val prefs = getPreferences(context)
            val editor = prefs.edit()
            
            if (token.isNullOrEmpty()) {
                editor.remove(KEY_TOKEN)
                Log.d(TAG, "Token已清除")
            } else {
                editor.putString(KEY_TOKEN, token)
                Log.d(TAG, "Token已保存")
            }
            
            // apply() writes asynchronously, so true means the edit was queued, not that it
            // reached disk.
            editor.apply()
            true
        } catch (e: Exception) {
            Log.e(TAG, "保存Token失败", e)
            false
        }
    }
    
    /**
     * 从原生存储获取Token
     */
    fun getToken(context: Context): String? {
        return try {
            val prefs = getPreferences(context)
            val token = prefs.getString(KEY_TOKEN, null)
            
            if (token != null) {
                Log.d(TAG, "从原生存储获取Token")
            } else {
                Log.d(TAG, "Token不存在")
            }
            
            token
        } catch (e: Exception) {
            Log.e(TAG, "获取Token失败", e)
            null
        }
    }
    
    /**
     * 检查原生存储中是否存在Token
     */
    fun hasToken(context: Context): Boolean {
        return try {
            val prefs = getPreferences(context)
            // Requires a non-empty stored value, so a key that holds an empty string still counts
            // as absent.
            prefs.contains(KEY_TOKEN) && !prefs.getString(KEY_TOKEN, null).isNullOrEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "检查Token失败", e)
            false
        }
    }
    
    /**
     * 清除Token
     */
    fun clearToken(context: Context): Boolean {
        return saveToken(context, null)
    }
    
    fun isValidToken(token: String?): Boolean {
        if (token.isNullOrEmpty()) {
            return false
        }
        // Example: a 9-character token is rejected here and a 10-character one passes; the token's
        // content is not checked.
        if (token.length < 10) {
            Log.w(TAG, "Token长度不足")
            return false
        }
        return true
    }
    
    fun getValidToken(context: Context): String? {
        val token = getToken(context)
        return if (isValidToken(token)) {
            token
        } else {
            Log.w(TAG, "Token无效")
            null
        }
    }
}
