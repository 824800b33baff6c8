package fr.seltatix.commons.usersupport.stubs;

import java.nio.file.Path;

/**
 * Starts the OTRS and Zammad stand-ins on 127.0.0.1, each on its own copy of the data file, and
 * runs until stopped. Arguments: OTRS port, Zammad port, Zammad token, data file.
 */
public class Stubs {
    public static void main(String[] args) throws Exception {
        OtrsStub otrs = new OtrsStub(new StubData(Path.of(args[3])), Integer.parseInt(args[0]));
        ZammadStub zammad = new ZammadStub(new StubData(Path.of(args[3])), Integer.parseInt(args[1]), args[2]);
        System.out.println("OTRS stand-in: " + otrs.url());
        System.out.println("Zammad stand-in: " + zammad.url() + " (token " + args[2] + ")");
    }
}
