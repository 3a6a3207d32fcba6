/*
 * A focusable text-field node that publishes its accessibility semantics. bindAttributes reads
 * pendingState, ownerState and displayConfig, which must be set first. It writes the field's text,
 * editable text, selection, content type and autofill data into the SemConfig, then registers
 * actions as lambdas that call back into this node. Editing actions (set text, insert, cut, paste)
 * are registered only while isActive is true. Copy is registered only when the selection is not
 * collapsed. postText is a static helper that replaces a field's whole text, either through its
 * input session or through its value callback alone.
 */
package unnamed;

import android.view.autofill.AutofillValue;

import java.util.List;

public final class SessionPage extends CompositeNode implements SemanticsProvider {

    public FieldValue pendingState;

    public DisplayText ownerState;

    public TextVisibility visibility;

    public ImeSettings displayConfig;

    public boolean isActive;

    public FieldManager listener;

    public PointerHandle pointer;

    public FieldState host;

    public static void postText(FieldState state, String text, boolean shouldPost) {
        // When shouldPost is false, the call does nothing.
        if (!shouldPost) {
            return;
        }
        InputSession session = state.inputSession;
        ValueListener onValueChange = state.onValueChange;
        if (session != null) {
            // With a live session, the edits (delete everything, then commit text) run through the
            // field's processor. The same resulting value is pushed to the session and passed to
            // onValueChange, so both agree.
            List list = Comparisons.listOf(new TextEdit[] { new DeleteAllEdit(), new CommitEdit(text, 1) });
            FieldValue textFieldValue = state.processor.apply(list);
            session.update((String)null, textFieldValue);
            onValueChange.accept(textFieldValue);
            return;
        }
        // Without a session, the new value carries text with a collapsed selection at its end. For
        // example, "abc" gets range(3, 3).
        onValueChange.accept(new FieldValue(text, ResultChecks.range(text.length(), text.length()), 4));
    }

    @Override
    public final void bindAttributes(SemConfig coreBuilder) {
        RichText text = pendingState.text;
        SemKey key = SemProperties.inputText;

        // getClass() acts as a null check on each key before it is used.
        key.getClass();

        coreBuilder.set(key, text);

        text = ownerState.text;
        key = SemProperties.editableText;

        key.getClass();

        coreBuilder.set(key, text);

        long selection = pendingState.selection;
        key = SemProperties.selectionRange;
        TextSpan selectionSpan = new TextSpan(selection);

        key.getClass();

        coreBuilder.set(key, selectionSpan);

        ContentKind contentKind = NotificationChannels.textType;
        key = SemProperties.contentType;

        key.getClass();

        coreBuilder.set(key, contentKind);

        text = pendingState.text;
        // The autofill data is built from the pending text, not from ownerState.
        AutofillData autofillData = new AutofillData(AutofillValue.forText(CloseUtils.textOf(text)));
        key = SemProperties.fillableData;

        key.getClass();

        coreBuilder.set(key, autofillData);

        FieldLambda autofillLambda = new FieldLambda(SessionPage.this, (byte)0);
        key = SemActions.autofill;

        LabeledAction autofillAction = new LabeledAction((String)null, autofillLambda);

        coreBuilder.set(key, autofillAction);

        // The keyboard type: 4 phone, 6 email, 7 and 8 the password kinds.
        int fieldType = displayConfig.keyboardType;
        // Any other keyboard type sets no content kind.
        if (fieldType == 6) {
            NodeProps.setContentKind(coreBuilder, DataKinds.email);
        } else if (fieldType == 7 || fieldType == 8) {
            NodeProps.setContentKind(coreBuilder, DataKinds.password);
        } else if (fieldType == 4) {
            NodeProps.setContentKind(coreBuilder, DataKinds.phone);
        }

        // Inactive fields also get the disabled marker, while the editable property below is set
        // in both cases.
        if (!isActive) {
            key = SemProperties.disabled;

            coreBuilder.set(key, EmptyValue.INSTANCE);
        }

        boolean isActive = SessionPage.this.isActive;
        key = SemProperties.editable;

        key.getClass();

        coreBuilder.set(key, Boolean.valueOf(isActive));
        NodeProps.setLayoutCallback(coreBuilder, new FieldLambda(SessionPage.this, (byte)1));

        if (isActive) {
            FieldLambda setAction = new FieldLambda(SessionPage.this, (byte)2);

            coreBuilder.set(SemActions.setText, new LabeledAction((String)null, setAction));

            final SessionPage sessionPage = SessionPage.this;

            // The insert lambda also captures the builder, unlike the other actions, which capture
            // only this node.
            FieldLambda insertLambda = new FieldLambda(sessionPage, coreBuilder);
            key = SemActions.insertText;

            LabeledAction insertAction = new LabeledAction((String) null, insertLambda);

            coreBuilder.set(key, insertAction);
        }

        NodeLambda selectionLambda = new NodeLambda(SessionPage.this, (byte) 1);

        key = SemActions.setSelection;

        LabeledAction setSelectionAction = new LabeledAction((String) null, selectionLambda);

        coreBuilder.set(key, setSelectionAction);

        // The IME action is published both as a property value and as an action that can be
        // performed.
        int imeAction = displayConfig.imeAction;

        FieldActionLambda imeLambda = new FieldActionLambda(SessionPage.this, (byte) 6);

        key = SemProperties.imeAction;

        ImeActionValue imeValue = new ImeActionValue(imeAction);

        coreBuilder.set(key, imeValue);

        key = SemActions.imeAction;

        LabeledAction performImeAction = new LabeledAction((String) null, imeLambda);

        coreBuilder.set(key, performImeAction);

        FieldActionLambda pressLambda = new FieldActionLambda(SessionPage.this, (byte)7);

        key = SemActions.click;

        LabeledAction clickAction = new LabeledAction((String) null, pressLambda);

        coreBuilder.set(key, clickAction);

        pressLambda = new FieldActionLambda(SessionPage.this, (byte)1);
        key = SemActions.longClick;

        LabeledAction longClickAction = new LabeledAction((String) null, pressLambda);

        coreBuilder.set(key, longClickAction);

        // Copy needs a non-empty selection. Cut needs that and an active field as well.
        if (!TextSpan.isCollapsed(pendingState.selection)) {
            FieldActionLambda action = new FieldActionLambda(SessionPage.this, (byte)2);
            key = SemActions.copy;

            coreBuilder.set(key, new LabeledAction((String) null, action));
            if (isActive) {
                action = new FieldActionLambda(SessionPage.this, (byte)3);
                key = SemActions.cut;

                LabeledAction cutAction = new LabeledAction((String) null, action);

                coreBuilder.set(key, cutAction);
            }
        }
        // Paste depends only on the field being active, not on the selection.
        if (isActive) {
            FieldActionLambda action = new FieldActionLambda(SessionPage.this, (byte)5);
            key = SemActions.paste;

            LabeledAction pasteAction = new LabeledAction((String) null, action);

            coreBuilder.set(key, pasteAction);
        }
    }

    @Override
    public final boolean isFocusable() {
        return true;
    }
}
