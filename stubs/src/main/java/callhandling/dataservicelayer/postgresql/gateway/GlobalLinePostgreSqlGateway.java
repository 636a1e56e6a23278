// Stand-in for the PBX core: the call handling's access to the global line configuration in the PBX database.
package callhandling.dataservicelayer.postgresql.gateway;

public class GlobalLinePostgreSqlGateway {
}
