/*
 * Parses an eight-field response carrying an image plus a template. Fields 0 to 4 go through
 * ImageData's parser, then field 5 is quality, 6 the template checksum and 7 the template.
 */
package br.com.peltemex.idbio.objects;

import br.com.peltemex.idbio.Utils;
import br.com.peltemex.idbio.enums.EnumCIDBIO;

public class ImageTemplateData extends ImageData {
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
		if(response.length==8) {
			super.setMensagemCompletaParaAC(mensagem, 8);
			this.quality = Integer.parseInt(response[5]);
			this.template = response[7];
			// If the image checksum already failed, the status is -7 and stays so, and a template
			// mismatch on a clean response likewise gives -7.
			if(!Utils.validateChecksum(response[7], Long.parseLong(response[6]))) {
				this.setCodRet(this.getCodRet() != null && this.getCodRet().getCod() < EnumCIDBIO.SUCCESS.getCod()?this.getCodRet():EnumCIDBIO.ERROR_COMM_USB);
			}
		}
	}
}
