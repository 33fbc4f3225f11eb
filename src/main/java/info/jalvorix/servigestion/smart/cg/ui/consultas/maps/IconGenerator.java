package info.jalvorix.servigestion.smart.cg.ui.consultas.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Icono de marcador del mapa de la emisora: un bocadillo con el texto, del color del estilo.
 * Estilos: 3 sancionado/fuera de servicio, 4 en parada, 5 libre, 6 despachado, 7 ocupado,
 * 8 servicio pendiente (los colores de los marcadores simples del mismo mapa).
 */
public class IconGenerator {

	/**
	 * Indexed by style. Styles 0 to 2 are white. A new style needs its colour at the same index.
	 */
	private static final int[] COLORES = {Color.WHITE, Color.WHITE, Color.WHITE,
			0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFAB47BC, 0xFFFB8C00, 0xFFFDD835};

	private final float densidad;
	private int color = Color.WHITE;
	private int textColor = Color.BLACK;

	public IconGenerator(Context context) {
		densidad = context.getResources().getDisplayMetrics().density;
	}

	public void setStyle(int style) {
		// Out-of-range styles fall back to white instead of throwing.
		color = style >= 0 && style < COLORES.length ? COLORES[style] : Color.WHITE;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	/**
	 * Rectángulo redondeado con el texto y una punta abajo, en el centro, que señala la posición.
	 */
	public Bitmap makeIcon(String texto) {
		// Null draws a bubble holding the margins only.
		if (texto == null)
			texto = "";
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(14 * densidad);
		Paint.FontMetrics fm = paint.getFontMetrics();
		float margen = 6 * densidad;
		float punta = 6 * densidad;
		// Text width plus a margin on each side. At density 2 the margin is 12 px, so 100 px of
		// text gives 124 px.
		int ancho = (int) Math.ceil(paint.measureText(texto) + 2 * margen);
		int alto = (int) Math.ceil(fm.descent - fm.ascent + 2 * margen);
		// The bitmap is taller than the bubble by the tip height, so the tip fits inside it.
		Bitmap bitmap = Bitmap.createBitmap(ancho, alto + (int) punta, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		paint.setColor(color);
		canvas.drawRoundRect(new RectF(0, 0, ancho, alto), margen, margen, paint);
		Path path = new Path();
		path.moveTo(ancho / 2f - punta, alto);
		path.lineTo(ancho / 2f + punta, alto);
		path.lineTo(ancho / 2f, alto + punta);
		path.close();
		canvas.drawPath(path, paint);
		paint.setColor(textColor);
		// Ascent is negative, so margin minus ascent puts the baseline low enough for the text's
		// top to sit at the margin.
		canvas.drawText(texto, margen, margen - fm.ascent, paint);
		return bitmap;
	}
}
