/*
 * Exposes audio playback to the JS layer as Capacitor plugin methods. Each command reads its
 * arguments from the PluginCall, passes them to DojoAudioEngine and resolves at once. Engine
 * events flow back the other way through notifyListeners once the lifecycle load() has attached a
 * listener. Microphone permission uses Capacitor's alias-based flow: requestMicPermission returns
 * early when access is already granted, and otherwise the answer arrives in micPermissionCallback.
 * The plugin can also open the app's system settings page.
 */
package com.altalix.audio

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

/**
 * Shared by the permission annotation and every permission lookup; the strings must match for
 * getPermissionState and requestPermissionForAlias to find RECORD_AUDIO.
 */
private const val MIC_ALIAS = "microphone"

/**
 * Capacitor bridge for [DojoAudioEngine]. Engine events are forwarded to JS
 * via notifyListeners; commands are JS → engine.
 */
@CapacitorPlugin(
    name = "DojoAudio",
    permissions = [
        Permission(alias = MIC_ALIAS, strings = [Manifest.permission.RECORD_AUDIO]),
    ],
)
class DojoAudioPlugin : Plugin() {

    /**
     * Plugin lifecycle hook, separate from the JS-callable load(call) below. A null event payload
     * is swapped for an empty JSObject, so listeners always receive an object.
     */
    override fun load() {
        DojoAudioEngine.attach { name, data -> notifyListeners(name, data ?: JSObject()) }
    }

    @PluginMethod
    fun load(call: PluginCall) {
        val url = call.getString("url")
        // A null url and an empty url both reject, and returning here keeps the engine untouched.
        if (url.isNullOrEmpty()) return call.reject("missing url")
        // A missing position starts at 0.0 and missing metadata becomes an empty object, while
        // headers are passed through and may be null.
        DojoAudioEngine.load(
            context, url,
            call.getDouble("position") ?: 0.0,
            call.getObject("headers"),
            call.getObject("metadata") ?: JSObject(),
        )
        call.resolve()
    }

    @PluginMethod
    fun play(call: PluginCall) { DojoAudioEngine.play(); call.resolve() }

    @PluginMethod
    fun pause(call: PluginCall) { DojoAudioEngine.pause(); call.resolve() }

    @PluginMethod
    fun seek(call: PluginCall) {
        // An absent position seeks to 0.0, the start.
        DojoAudioEngine.seek(call.getDouble("position") ?: 0.0)
        call.resolve()
    }

    @PluginMethod
    fun setMetadata(call: PluginCall) {
        DojoAudioEngine.setMetadata(call.getObject("metadata") ?: JSObject())
        call.resolve()
    }

    @PluginMethod
    fun stop(call: PluginCall) { DojoAudioEngine.stop(); call.resolve() }

    @PluginMethod
    fun setRate(call: PluginCall) {
        // A missing rate falls back to 1.0, normal speed.
        DojoAudioEngine.setRate(call.getDouble("rate") ?: 1.0)
        call.resolve()
    }

    @PluginMethod
    fun setMuted(call: PluginCall) {
        // An absent flag unmutes, because it defaults to false.
        DojoAudioEngine.setMuted(call.getBoolean("on") ?: false)
        call.resolve()
    }

    // `status` is granted | denied | undetermined.
    @PluginMethod
    fun requestMicPermission(call: PluginCall) {
        // When access is already granted, the call resolves without showing a system prompt.
        if (getPermissionState(MIC_ALIAS) == PermissionState.GRANTED) {
            return call.resolve(JSObject().put("status", "granted"))
        }
        // Capacitor keeps the call and later invokes the method with this exact name, so renaming
        // micPermissionCallback breaks the link.
        requestPermissionForAlias(MIC_ALIAS, call, "micPermissionCallback")
    }

    @PermissionCallback
    private fun micPermissionCallback(call: PluginCall) {
        val state = getPermissionState(MIC_ALIAS)
        // Any other state, such as a prompt still pending, is reported as undetermined.
        call.resolve(JSObject().put("status", when {
            state == PermissionState.GRANTED -> "granted"
            state == PermissionState.DENIED -> "denied"
            else -> "undetermined"
        }))
    }

    /** Echoes the requested flag back; no recording is started here. */
    @PluginMethod
    fun setRecordMode(call: PluginCall) {
        call.resolve(JSObject().put("on", call.getBoolean("on") ?: false))
    }

    @PluginMethod
    fun openAppSettings(call: PluginCall) {
        try {
            // Targets this app's own details screen through a package: URI built from its package
            // name.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", context.packageName, null)
            // Lets startActivity launch the screen from a context that may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            // Any failure, for example no activity handling the intent, rejects with the exception
            // attached.
            call.reject("无法打开系统设置", e)
        }
    }
}
