package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

/**
 * Stand-in for the platform's argument of AbstractOperationServicePlugIn.onAddValidators: the
 * validators an operation plug-in adds run after those of the entity's metadata.
 */
public class AddValidatorsEventArgs {
    private final List<AbstractValidator> validators = new ArrayList<>();

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
