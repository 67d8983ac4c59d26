// Stand-in for the host platform: how a shown form opens.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, InContainer, MainNewTabPage, Floating, InCurrentForm, NewWindow, NewTabPage
}
