/*
 * When a page type is picked, replaces the form's content with a new page of that type. The new
 * page is created in create mode, bound into the form builder from the top, set as the form's
 * validation target, and then the form is refreshed.
 */
package ch.cec.ircontrol.setup;

import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.setup.page.PageObject;

class PageTypeSelectionListener implements ComboBox.SelectionListener {
   final PredefinedLayoutsDialog dialog;
   final FormBuilder builder;

   PageTypeSelectionListener(PredefinedLayoutsDialog this$0, FormBuilder builder) {
      this.dialog = this$0;
      this.builder = builder;
   }

   @Override
   public void onSelectionChanged(Object userData, int index) {
      // Old views are cleared first so that fields from the previously chosen type do not remain.
      this.dialog.listHolder.removeAllViews();
      // The selection's user data must be a PageType; any other object makes this cast throw.
      PageObject.PageType type = (PageObject.PageType)userData;
      this.dialog.page = type.createPage();
      this.dialog.page.setEditState(SetupMode.create);
      // The offset is reset so that the new page's fields start at the top of the form.
      this.builder.setTopOffset(0);
      this.dialog.page.bind(this.builder);
      this.builder.setValidatable(this.dialog.page);
      this.builder.refresh();
   }
}
