package com.landavo.api.client;

import com.landavo.api.exception.MyException;
import com.landavo.api.ro.BccApiHeader;

/**
 * Base of the clients of the app's server: each holds one connector and the last error text.
 */
public class BccApiClient {

    /**
     * Where the server is. The address is the app's setting "landavo.api.url" (a system
     * property), which defaults to the backend stand-in on this machine.
     */
    public enum BccApiServerOption {
        PRODUCTION1(""),
        MPS_PROD("mps/");

        public String url;

        BccApiServerOption(String suffix) {
            this.url = System.getProperty("landavo.api.url", "http://127.0.0.1:8089/") + suffix;
        }
    }

    protected String errorMsg = "";
    protected BccApiConnector connector;

    public BccApiClient(BccApiServerOption option) {
        this(option.url);
    }

    public BccApiClient(String serverUrl) {
        connector = new BccApiConnector(serverUrl);
    }

    public void setHeader(BccApiHeader header) {
        connector.setHeader(header);
    }

    public String getError() {
        return errorMsg;
    }

    /**
     * Keeps the server's message of a failed call; without one, throws "Error <code>".
     */
    protected void failed(int responseCode) throws MyException {
        errorMsg = connector.getResponseMsg();
        if (errorMsg.length() == 0) {
            errorMsg = "Error " + responseCode;
            throw new MyException(errorMsg);
        }
    }
}
