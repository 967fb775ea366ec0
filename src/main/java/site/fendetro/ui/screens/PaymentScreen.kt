package site.fendetro.ui.screens

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import site.fendetro.ui.components.Hairline
import site.fendetro.ui.theme.OrthType
import site.fendetro.ui.theme.Tokens

/**
 * Страница оплаты или поддержки в WebView под полосой «‹ Назад». Токен сессии уходит заголовком
 * Authorization, а не в адресе, поэтому не попадает в историю страницы.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun PaymentScreen(
    url: String,
    sessionToken: String?,
    title: String = "Оплата подписки",
    onTicketUrlCaptured: (String) -> Unit = {},
    onClose: () -> Unit,
) {
    // The WebView outlives recompositions, so its client reads the latest callback through this.
    val onTicket by rememberUpdatedState(onTicketUrlCaptured)
    // Системное «назад» закрывает страницу, а не приложение.
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().background(Tokens.canvas).statusBarsPadding().navigationBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(
                onClick = onClose,
                modifier = Modifier.heightIn(min = 48.dp),
                content = PaymentScreenLabels.back,
            )
            Text(title, style = OrthType.caption, color = Tokens.textDim)
        }
        Hairline()
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                WebView(ctx).apply {
                    // Checkout and support pages are scripted forms.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        override fun doUpdateVisitedHistory(view: WebView?, address: String?, isReload: Boolean) {
                            // Адрес созданного обращения запоминается, чтобы открыть его позже.
                            if (address != null && "/ticket/" in address) onTicket(address)
                        }
                    }
                    loadUrl(url, sessionToken?.let { mapOf("Authorization" to "Bearer $it") }.orEmpty())
                }
            },
        )
    }
}
