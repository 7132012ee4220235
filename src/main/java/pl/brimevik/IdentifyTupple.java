/*
 * Holds an id and gid pair; Lombok generates accessors, equality and constructor.
 */
package pl.brimevik;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class IdentifyTupple {
    private int id;
    private int gid;
}
