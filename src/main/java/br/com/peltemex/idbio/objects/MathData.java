package br.com.peltemex.idbio.objects;

/**
 * Score of CIDBIO_CaptureAndMatch: code|score, as ScoreData.
 */
public class MathData extends ScoreData {
}
