/*
 * Applies WeChat authorization results from a flow to AuthViewModel: success passes the code to
 * weChatLogin, failure puts the message in formError and clears isWechatLoggingIn.
 */
package com.telvovex.app.presentation.viewmodel

import android.util.Log
import com.telvovex.app.data.wechat.WeChatAuthResult
import kotlinx.coroutines.flow.FlowCollector

/**
 * 微信授权状态收集器
 */
private class WeChatAuthCollector(
    private val viewModel: AuthViewModel
) : FlowCollector<WeChatAuthResult> {
    override suspend fun emit(value: WeChatAuthResult) {
        when (value) {
            is WeChatAuthResult.Success -> {
                Log.d("AuthViewModel", "微信授权成功")
                viewModel.weChatLogin(value.code)
            }
            is WeChatAuthResult.Failure -> {
                Log.e("AuthViewModel", "微信授权失败: ${value.message}")
                // When the state is not AuthForm, such as Loading, the as? cast gives null and the
                // state is reassigned as is, dropping the message.
                viewModel._uiState.value = (viewModel._uiState.value as? AuthUiState.AuthForm)?.copy(
                    formError = value.message,
                    isWechatLoggingIn = false
                ) ?: viewModel._uiState.value
            }
            else -> {}
        }
    }
}
