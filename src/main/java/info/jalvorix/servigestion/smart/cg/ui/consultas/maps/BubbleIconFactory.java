/*
 * Declares an empty deprecated class with no fields or methods.
 */
package info.jalvorix.servigestion.smart.cg.ui.consultas.maps;

@Deprecated
public class BubbleIconFactory {
}
