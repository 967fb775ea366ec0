package site.fendetro.vpn

import java.net.InetAddress
import java.net.ServerSocket

/** Пара свободных loopback-портов для ядра Xray: SOCKS-вход и статистика; см. [select]. */
data class XrayLoopbackPorts(val socks: Int, val stats: Int) {
    /** Конфликт по loopback-порту выглядит как `bind ... 127.0.0.1:<порт>: address already in use`. */
    private fun collided(error: String): Boolean =
        error.contains("address already in use", ignoreCase = true) &&
            (error.contains("127.0.0.1:$socks:") || error.contains("127.0.0.1:$stats:"))

    companion object {
        /** Сколько раз пробовать **целиком**, если ядро ругнулось на занятый порт. */
        private const val MAX_BIND_ATTEMPTS = 3

        /**
         * Выбирает свободные loopback-порты и поднимает ядро. Если старт упал именно на
         * занятом порту — выбирает новую пару и пробует снова, всего до [MAX_BIND_ATTEMPTS] раз;
         * любая другая ошибка сразу уходит исключением.
         *
         * Возвращает порты, на которых ядро встало, или бросает исключение с ошибкой
         * последней попытки.
         */
        fun startCore(start: (XrayLoopbackPorts) -> String?): XrayLoopbackPorts {
            var ports = select()
            var error = start(ports)
            // The first start counts as an attempt: one start plus at most two retries.
            var attemptsLeft = MAX_BIND_ATTEMPTS - 1
            // Retries only when the error names one of this pair's ports; any other error, or a
            // clash on some unrelated port, ends the loop at once.
            while (error != null && attemptsLeft > 0 && ports.collided(error)) {
                attemptsLeft--
                ports = select()
                error = start(ports)
            }
            // A collision still present after the last attempt is thrown the same way.
            if (error != null) throw IllegalStateException(error)
            return ports
        }

        /**
         * Берёт у системы два свободных порта на 127.0.0.1 и сразу их освобождает — ядро займёт
         * их само. Оба сокета открыты одновременно, поэтому порты всегда разные. Пока порты
         * свободны, их может занять кто-то другой — отсюда повторы в [startCore].
         */
        private fun select(): XrayLoopbackPorts {
            val loopback = InetAddress.getByName("127.0.0.1")
            // Both sockets are closed by use before returning, so the ports are free when the core
            // binds them.
            return ServerSocket(0, 1, loopback).use { socks ->
                ServerSocket(0, 1, loopback).use { stats ->
                    XrayLoopbackPorts(socks.localPort, stats.localPort)
                }
            }
        }
    }
}
