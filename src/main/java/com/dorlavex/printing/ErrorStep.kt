package com.dorlavex.printing

/**
 * Etapa em que ocorreu um erro durante a operação de impressão.
 */
enum class ErrorStep {
  /** Erro ao estabelecer conexão com a impressora */
  CONNECT,
  /** Erro ao enviar dados para a impressora */
  SEND,
  /** Erro ao desconectar da impressora */
  DISCONNECT,
  /** Erro durante teste de impressão */
  TEST,
  /** Erro em etapa desconhecida */
  UNKNOWN
}
