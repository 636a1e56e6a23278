// Stand-in for the PBX core: the function (service) that a number of the call model leads to.
package de.starface.ch.processing.model.data.numbers;

public class NumberFunction {

    private final String serviceName;

    public NumberFunction(String serviceName) {
        this.serviceName = serviceName;
    }
}
