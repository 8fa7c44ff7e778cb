/*
 * Registers a broadcast receiver, picking the registration call by platform level.
 */
package ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.PlatformVersion;

/**
 * 注册广播接收器时标注导出方式的兼容处理。
 * */
public abstract class ReceiverCompat extends ContextCompat {

    /**
     * 注册指定接收器。支持导出标志时以导出方式注册。
     *
     * @param receiver 接收器
     * @param filter   注册过滤器
     * @return 可能存在的当前广播
     */
    public static Intent registerReceiverCompat(
            Context context, BroadcastReceiver receiver
            , IntentFilter filter) {
        // On Android 13 (T) and later the three-argument call passes RECEIVER_EXPORTED, so the
        // receiver is registered as exported; older levels use the two-argument call without
        // flags.
        if (PlatformVersion.isAtLeastT()) {
            return context.registerReceiver(receiver
                    , filter
                    , !PlatformVersion.isAtLeastT() ? 0 : Context.RECEIVER_EXPORTED);
        } else {
            return context.registerReceiver(
                    receiver, filter);
        }
    } // end of registerReceiverCompat() -------------------------
}
