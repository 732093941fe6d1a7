package com.lanvirio.athlos

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class SessionVault(context: Context) {
    fun store(payload: JSONObject): Boolean {
        val normalized = normalize(payload)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val ciphertext = cipher.doFinal(normalized.toString().toByteArray(Charsets.UTF_8))
        val encrypted = JSONObject()
            .put("", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
        return preferences.edit().putString(SESSION_ENTRY, encrypted.toString()).commit()
    }

    fun restore(): JSONObject? {
        val encrypted = preferences.getString(SESSION_ENTRY, null) ?: return null
        return try {
            val payload = JSONObject(encrypted)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(128, Base64.decode(payload.getString(""), Base64.NO_WRAP))
            )
            val plaintext = cipher.doFinal(
                Base64.decode(payload.getString("ciphertext"), Base64.NO_WRAP)
            )
            normalize(JSONObject(plaintext.toString(Charsets.UTF_8)))
        } catch (_: Exception) {
            // Unreadable or tampered data is discarded.
            clear()
            null
        }
    }

    fun clear() = preferences.edit().remove(SESSION_ENTRY).commit()

    private fun normalize(payload: JSONObject): JSONObject {
        val input = payload.optJSONObject("values")
            ?: throw IllegalArgumentException("Missing session values")
        val values = JSONObject()
        ALLOWED_KEYS.forEach { key ->
            if (input.has(key)) {
                val value = input.opt(key)
                require(value is String) { "Invalid session value" }
                require(value.toByteArray(Charsets.UTF_8).size <= MAX_VALUE_BYTES) {
                    "Session value is too large"
                }
                values.put(key, value)
            }
        }
        require(values.optString("token").isNotBlank()) { "Session token is required" }

        val normalized = JSONObject()
            .put("version", 1)
            .put("savedAt", System.currentTimeMillis())
            .put("values", values)
        require(normalized.toString().toByteArray(Charsets.UTF_8).size <= MAX_SESSION_BYTES) {
            "Session is too large"
        }
        return normalized
    }

    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private companion object {
        const val PREFERENCES = "athlos.secure.session"
        const val SESSION_ENTRY = "encrypted"
        const val KEY_ALIAS = "athlos.web.session.v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val MAX_VALUE_BYTES = 512 * 1024
        const val MAX_SESSION_BYTES = 2 * 1024 * 1024
        val ALLOWED_KEYS = setOf(
            "token", "userinfo", "menu", "config", "client", "team_id", "team_name",
            "team_list", "model_id", "model_name", "model_list", "school_id",
            "schoolInfo", "themecolor", "locale"
        )
    }
}
