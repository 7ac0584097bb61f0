/*
 * Holds one message-type code, MESSAGE_RECEIVE with value 0, exposed through IEnumCodes.
 */
package br.com.peltemex.idbio.enums;

public enum EnumMessages implements IEnumCodes {
  MESSAGE_RECEIVE(0);

  private int cod;

  private EnumMessages(int codigo) {
      this.cod = codigo;
  }

  @Override
  public int getCod() {
      return cod;
  }
}
