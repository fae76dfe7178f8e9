package vc.bjn.catalyst.data.entity;

import lombok.Data;
import lombok.ToString;

/**
 * The customer's enterprise in Relay. The public key encrypts endpoint passwords for this enterprise's Listener Services.
 */
@Data
public class Enterprise {
    private String id;
    private String name;
    @ToString.Exclude
    private byte[] publicKey;
}
