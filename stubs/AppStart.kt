// The start: runs the app under Robolectric as Android would, with the backend and printer stand-ins.
// Permissions granted, Bluetooth on with the printer bonded, PrinterDeviceActivity started as the
// launcher, the services and activities the app asks for started and stopped, the main looper kept
// running. Typed actions come line by line on standard input:
//   type TEXT | tap LABEL | wait SECONDS | screen | back | shot FILE.png | quit
// System properties: start.codes (pairing codes, comma-separated), start.tasks (task files).
package com.cyritro.live.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.cyritro.live.PrinterDeviceActivity
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val activities = ArrayDeque<ActivityController<out Activity>>()
    private val services = HashMap<String, ServiceController<*>>()

    @Test
    fun run() {
        prepareDevice(app)
        val codes = System.getProperty("start.codes", "").split(',').filter { it.isNotBlank() }
        val tasks = System.getProperty("start.tasks", "").split(',').filter { it.isNotBlank() }.map(::File)
        val backend = BackendStandIn(codes, tasks).apply { start() }
        println("start: backend up with pairing codes $codes and ${tasks.size} task file(s)")
        activities.addLast(Robolectric.buildActivity(PrinterDeviceActivity::class.java).setup())
        val lines = LinkedBlockingQueue<String>()
        Thread({ generateSequence(::readLine).forEach(lines::put); lines.put("quit") }, "stdin").apply {
            isDaemon = true
            start()
        }
        while (true) {
            val line = lines.poll(50, TimeUnit.MILLISECONDS)?.trim()
            tick()
            if (line.isNullOrEmpty()) continue
            println("> $line")
            val verb = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            when (verb) {
                "type" -> views<EditText>().firstOrNull()?.setText(rest) ?: println("no text field")
                "tap" -> tap(rest)
                "wait" -> {
                    val until = System.currentTimeMillis() + (rest.toDouble() * 1000).toLong()
                    while (System.currentTimeMillis() < until) {
                        tick()
                        Thread.sleep(50)
                    }
                }
                "screen" -> screen()
                "back" -> back()
                "shot" -> shot(File(rest))
                "quit" -> break
                else -> println("actions: type TEXT | tap LABEL | wait SECONDS | screen | back | shot FILE.png | quit")
            }
            tick()
        }
        services.values.forEach { it.destroy() }
        backend.stop()
    }

    /** Runs what is posted to the main looper and starts or stops what the app asked for. */
    private fun tick() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadowApp = shadowOf(app)
        generateSequence { shadowApp.nextStartedService }.forEach { intent ->
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<android.app.Service>, intent).create()
            }
            // Every start passes flags 0 and startId 1, whereas Android gives each onStartCommand
            // of a running service a new, increasing startId, so a stopSelfResult with an older id
            // that Android would ignore stops the service here.
            controller.withIntent(intent).startCommand(0, 1)
        }
        generateSequence { shadowApp.nextStoppedService }.forEach { intent ->
            services.remove(intent.component!!.className)?.destroy()
        }
        generateSequence { shadowOf(top()).nextStartedActivity }.forEach { intent ->
            activities.last().pause().stop()
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // Intent flags and launch modes are not applied: every start pushes a new instance,
            // whereas Android would honour flags such as clear-top or a singleTop launch mode.
            activities.addLast(Robolectric.buildActivity(type, intent).setup())
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun top(): Activity = activities.last().get()

    private fun back() {
        // On Android, back on the root activity finishes it; here the first screen always stays.
        if (activities.size == 1) return println("the console is the first screen")
        // The activity's own back handling is never called, and the top activity is destroyed
        // before the one below restarts, whereas Android resumes the one below before it stops and
        // destroys the finished one.
        activities.removeLast().pause().stop().destroy()
        activities.last().restart().resume()
    }

    private fun tap(label: String) {
        val button = views<Button>().firstOrNull { it.text.toString() == label }
            ?: views<Button>().firstOrNull { it.text.toString().startsWith(label) }
            ?: return println("no button \"$label\"")
        if (!button.isEnabled) return println("button \"$label\" is disabled")
        button.performClick()
    }

    private fun screen() {
        println("--- ${top().javaClass.simpleName} ---")
        views<TextView>().filter { it.text.isNotEmpty() || it is EditText }.forEach {
            when (it) {
                is Button -> println("[${it.text}]${if (it.isEnabled) "" else " (disabled)"}")
                is EditText -> println("<${it.text}>")
                else -> println(it.text)
            }
        }
        app.getSystemService(NotificationManager::class.java)!!.activeNotifications.forEach {
            println("notification: ${it.notification.extras.getCharSequence("android.title")}: " +
                "${it.notification.extras.getCharSequence("android.text")}")
        }
    }

    private fun shot(file: File) {
        val root = top().window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }

    private inline fun <reified T : View> views(): List<T> = allViews(top().window.decorView).filterIsInstance<T>()

    private fun allViews(view: View): List<View> =
        if (view !is ViewGroup) listOf(view).filter { it.isShown }
        else listOf(view) + (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) }

    companion object {
        /** The device as the app finds it: its keystore, the permissions granted, the printer bonded. */
        fun prepareDevice(app: Application) {
            AndroidKeyStoreStandIn.install()
            shadowOf(app).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.POST_NOTIFICATIONS,
            )
            PrinterStandIn.bond(app)
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
