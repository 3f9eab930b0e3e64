// Stand-in for INameableAdapter of MaterialScrollBar (com.turingtechnologies, not served by any
// registry): an adapter that names the letter of an element for the scroll bar's indicator.
package com.turingtechnologies.materialscrollbar;

public interface INameableAdapter {
    Character getCharacterForElement(int element);
}
