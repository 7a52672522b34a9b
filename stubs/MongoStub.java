// Stand-in for MongoDB: an in-memory server (de.bwaldvogel:mongo-java-server, from Maven Central)
// listening on the wire protocol, so the legacy driver calls of the program work unchanged.
// Run: java -cp "<test classpath>" stubs/MongoStub.java [host] [port]
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStub {
    public static void main(String[] args) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 27017);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("mongo stand-in listening");
    }
}
