/*
 * Parses a device-identification reply of four pipe-separated fields (code, version, serial and
 * model) into getters that default to empty strings.
 */
package br.com.peltemex.idbio.objects;

import br.com.peltemex.idbio.Utils;

public class DeviceIdentificationData extends BaseReturn {
	private String version = "";
	private String serialNumber = "";
	private String model = "";

	public String getVersion() {
		return version;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getModel() {
		return model;
	}

	@Override
	public void setMensagemCompletaParaAC(String mensagem) {
		String[] response = Utils.stringArray(mensagem);
		// Any other field count skips the base call too, so the object keeps its earlier state.
		if(response.length==4) {
			super.setMensagemCompletaParaAC(mensagem);
			this.version = response[1];
			this.serialNumber = response[2];
			this.model = response[3];
		}
	}
}
