/*
 * Starts a daemon thread that reads the process's stdout as UTF-8 lines, logging each and passing
 * it to the optional callback.
 */
package com.renviro.app.ech

import android.util.Log
import java.io.InterruptedIOException
import kotlin.concurrent.thread

/**
 * 独立消费 ech 子进程 stdout：按行输出到 Logcat，并可选逐行回调。
 */
fun Process.consumeOutput(tag: String, onLine: ((String) -> Unit)? = null) {
    // The call returns at once and, being a daemon, the reader never keeps the JVM alive.
    thread(isDaemon = true, name = "ech-stdout") {
        try {
            inputStream.bufferedReader(Charsets.UTF_8).forEachLine { line ->
                Log.i(tag, line)
                onLine?.invoke(line)
            }
        } catch (_: InterruptedIOException) {
            Log.w(tag, "stdout 读取已中断")
        } catch (e: Exception) {
            Log.e(tag, "读取 ech 输出失败", e)
        }
    }
}
