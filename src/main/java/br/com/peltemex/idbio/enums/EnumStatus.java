package br.com.peltemex.idbio.enums;

/**
 * Connection status reported to OnChangeConnectionListener.
 */
public enum EnumStatus {
  CONNECTED,
  DISCONNECTED
}
