/*
 * Parses a four-field response of status, quality, template checksum and template, storing quality
 * and template before checking the checksum.
 */
package br.com.peltemex.idbio.objects;

import br.com.peltemex.idbio.Utils;
import br.com.peltemex.idbio.enums.EnumCIDBIO;

public class TemplateQualityData extends BaseReturn {
	private int quality = 0;
	private String template = "";
	
	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}
	
	@Override
	public void setMensagemCompletaParaAC(String mensagem) {
		String[] response = Utils.stringArray(mensagem);
		if(response.length==4) {
			super.setMensagemCompletaParaAC(mensagem);
			this.quality = Integer.parseInt(response[1]);
			this.template = response[3];
			// The template is kept even on a mismatch. A non-negative status becomes
			// ERROR_COMM_USB (-7), while an error such as -18 is kept.
			if(!Utils.validateChecksum(response[3], Long.parseLong(response[2]))) {
				this.setCodRet(this.getCodRet() != null && this.getCodRet().getCod() < EnumCIDBIO.SUCCESS.getCod()?this.getCodRet():EnumCIDBIO.ERROR_COMM_USB);
			}
		}
	}
}
