/*
 * A process-wide singleton holding the account's services and the chosen one. getServices returns
 * the stored list itself, and setServices stores whatever it receives, null included.
 */
package app.data;

import com.valtavo.intothedarknew.model.pojo.getServicesPojo;

import java.util.ArrayList;

/** The account's active services and the one in use, shared by the screens. */
public class ServiceSelector {
    private static final ServiceSelector instance = new ServiceSelector();
    private ArrayList<getServicesPojo> services = new ArrayList<>();
    /**
     * Null until a service is chosen, and null again after AppUtils.clearSessionData.
     */
    private getServicesPojo selectedService;

    public static ServiceSelector getInstance() {
        return instance;
    }

    public ArrayList<getServicesPojo> getServices() {
        return services;
    }

    public void setServices(ArrayList<getServicesPojo> services) {
        this.services = services;
    }

    public getServicesPojo getSelectedService() {
        return selectedService;
    }

    public void setSelectedService(getServicesPojo selectedService) {
        this.selectedService = selectedService;
    }
}
