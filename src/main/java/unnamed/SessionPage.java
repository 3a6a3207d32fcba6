package unnamed;

import android.view.autofill.AutofillValue;

import java.util.List;

/**
 * Semantics for an editable text field: exposes text, selection, autofill data and edit actions.
 */
public final class SessionPage extends CompositeNode implements SemanticsProvider {

    public FieldValue pendingState;

    public DisplayText ownerState;

    public TextVisibility visibility;

    public ImeSettings displayConfig;

    public boolean isActive;

    public FieldManager listener;

    public PointerHandle pointer;

    public FieldState host;

    /**
     * Does nothing unless shouldPost is set. With a live session, the whole text is replaced by a
     * delete-all edit followed by a commit, and the session is updated before the listener.
     */
    public static void postText(FieldState state, String text, boolean shouldPost) {
        if (!shouldPost) {
            return;
        }
        InputSession session = state.inputSession;
        ValueListener onValueChange = state.onValueChange;
        if (session != null) {
            List list = Comparisons.listOf(new TextEdit[] { new DeleteAllEdit(), new CommitEdit(text, 1) });
            FieldValue textFieldValue = state.processor.apply(list);
            session.update((String)null, textFieldValue);
            onValueChange.accept(textFieldValue);
            return;
        }
        // With no session, the cursor is collapsed at the end; for example "abc" gives the range
        // 3..3.
        onValueChange.accept(new FieldValue(text, ResultChecks.range(text.length(), text.length()), 4));
    }

    @Override
    public final void bindAttributes(SemConfig coreBuilder) {
        RichText kdText = pendingState.text;
        PropertyRef unuse1 = (PropertyRef) NodeProps.delegates[20];
        SemKey lgPassword = SemProperties.inputText;

        // Null check on the key before it is used in set.
        lgPassword.getClass();

        coreBuilder.set(lgPassword, kdText);

        kdText = ownerState.text;
        lgPassword = SemProperties.editableText;
        unuse1 = (PropertyRef) NodeProps.delegates[21];

        lgPassword.getClass();

        coreBuilder.set(lgPassword, kdText);

        // The selection is a packed long, wrapped as a TextSpan.
        long imeAction = pendingState.selection;
        lgPassword = SemProperties.selectionRange;
        unuse1 = (PropertyRef) NodeProps.delegates[22];
        TextSpan r = new TextSpan(imeAction);

        lgPassword.getClass();

        coreBuilder.set(lgPassword, r);

        ContentKind choicesAction = NotificationChannels.textType;
        lgPassword = SemProperties.contentType;
        unuse1 = (PropertyRef) NodeProps.delegates[11];

        lgPassword.getClass();

        coreBuilder.set(lgPassword, choicesAction);

        kdText = pendingState.text;
        // Autofill data is built from the pending text, not from ownerState.
        AutofillData n7Clipboard = new AutofillData(AutofillValue.forText(CloseUtils.textOf(kdText)));
        lgPassword = SemProperties.fillableData;
        unuse1 = (PropertyRef) NodeProps.delegates[12];

        lgPassword.getClass();

        coreBuilder.set(lgPassword, n7Clipboard);

        FieldLambda setTextSubstitutionAction = new FieldLambda(SessionPage.this, (byte)0);
        lgPassword = SemActions.autofill;

        LabeledAction t1SetTextSubstitutionAction = new LabeledAction((String)null, setTextSubstitutionAction);

        coreBuilder.set(lgPassword, t1SetTextSubstitutionAction);

        // The keyboard type: 4 phone, 6 email, 7 and 8 the password kinds.
        int fieldType = displayConfig.keyboardType;
        if (fieldType == 6) {
            NodeProps.setContentKind(coreBuilder, DataKinds.email);
        } else if (fieldType == 7 || fieldType == 8) {
            NodeProps.setContentKind(coreBuilder, DataKinds.password);
        } else if (fieldType == 4) {
            NodeProps.setContentKind(coreBuilder, DataKinds.phone);
        }

        // disabled is added only when inactive, while editable below is always set from the same
        // flag.
        if (isActive == false) {
            lgPassword = SemProperties.disabled;

            coreBuilder.set(lgPassword, EmptyValue.INSTANCE);
        }

        // This local has the same value as the field; the later isActive checks read it.
        boolean isActive = SessionPage.this.isActive;
        lgPassword = SemProperties.editable;
        unuse1 = (PropertyRef) NodeProps.delegates[30];

        lgPassword.getClass();

        coreBuilder.set(lgPassword, Boolean.valueOf(isActive));
        NodeProps.setLayoutCallback(coreBuilder, new FieldLambda(SessionPage.this, (byte)1));

        // setText and insertText are exposed only for an active field.
        if (isActive) {
            FieldLambda setAction = new FieldLambda(SessionPage.this, (byte)2);

            coreBuilder.set(SemActions.setText, new LabeledAction((String)null, setAction));

            final SessionPage sessionPage = SessionPage.this;

            // The insert action captures the builder itself.
            FieldLambda setSubmitAction = new FieldLambda(sessionPage, coreBuilder);
            lgPassword = SemActions.insertText;

            LabeledAction t1SetSubmitAction = new LabeledAction((String) null, setSubmitAction);

            coreBuilder.set(lgPassword, t1SetSubmitAction);
        }

        NodeLambda setFocusAction = new NodeLambda(SessionPage.this, (byte) 1);

        lgPassword = SemActions.setSelection;

        LabeledAction t1SetFocusAction = new LabeledAction((String) null, setFocusAction);

        coreBuilder.set(lgPassword, t1SetFocusAction);

        // One IME action value feeds both the imeAction property and the imeAction action.
        int a11ySelectableState = displayConfig.imeAction;

        FieldActionLambda coerceAction = new FieldActionLambda(SessionPage.this, (byte) 6);

        lgPassword = SemProperties.imeAction;

        ImeActionValue vShowError = new ImeActionValue(a11ySelectableState);

        coreBuilder.set(lgPassword, vShowError);

        lgPassword = SemActions.imeAction;

        LabeledAction t1SetCoerceAction = new LabeledAction((String) null, coerceAction);

        coreBuilder.set(lgPassword, t1SetCoerceAction);

        FieldActionLambda actionAction = new FieldActionLambda(SessionPage.this, (byte)7);

        lgPassword = SemActions.click;

        LabeledAction t1CopyAction = new LabeledAction((String) null, actionAction);

        coreBuilder.set(lgPassword, t1CopyAction);

        actionAction = new FieldActionLambda(SessionPage.this, (byte)1);
        lgPassword = SemActions.longClick;

        LabeledAction t1PasteAction = new LabeledAction((String) null, actionAction);

        coreBuilder.set(lgPassword, t1PasteAction);

        // copy needs a non-collapsed selection; cut also needs the field to be active.
        if (TextSpan.isCollapsed(pendingState.selection) == false) {
            FieldActionLambda action = new FieldActionLambda(SessionPage.this, (byte)2);
            lgPassword = SemActions.copy;

            coreBuilder.set(lgPassword, new LabeledAction((String) null, action));
            if (isActive) {
                action = new FieldActionLambda(SessionPage.this, (byte)3);
                lgPassword = SemActions.cut;

                LabeledAction cutAction = new LabeledAction((String) null, action);

                coreBuilder.set(lgPassword, cutAction);
            }
        }
        // paste depends only on the field being active, whatever the selection.
        if (isActive) {
            FieldActionLambda action = new FieldActionLambda(SessionPage.this, (byte)5);
            lgPassword = SemActions.paste;

            LabeledAction pasteAction = new LabeledAction((String) null, action);

            coreBuilder.set(lgPassword, pasteAction);
        }
    }

    @Override
    public final boolean isFocusable() {
        return true;
    }
}
