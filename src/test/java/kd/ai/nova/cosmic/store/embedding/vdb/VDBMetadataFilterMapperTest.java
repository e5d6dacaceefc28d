/*
 * Checks that VDBMetadataFilterMapper turns a metadata filter tree into the same tree of vector
 * database filters on metadata.-prefixed fields, and that an unsupported filter anywhere fails it.
 */
package kd.ai.nova.cosmic.store.embedding.vdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.nova.core.store.embedding.filter.Filter;
import kd.ai.nova.core.store.embedding.filter.comparison.ContainsString;
import kd.ai.nova.core.store.embedding.filter.comparison.IsEqualTo;
import kd.ai.nova.core.store.embedding.filter.comparison.IsGreaterThan;
import kd.ai.nova.core.store.embedding.filter.comparison.IsGreaterThanOrEqualTo;
import kd.ai.nova.core.store.embedding.filter.comparison.IsIn;
import kd.ai.nova.core.store.embedding.filter.comparison.IsLessThan;
import kd.ai.nova.core.store.embedding.filter.comparison.IsLessThanOrEqualTo;
import kd.ai.nova.core.store.embedding.filter.comparison.IsNotEqualTo;
import kd.ai.nova.core.store.embedding.filter.comparison.IsNotIn;
import kd.ai.nova.core.store.embedding.filter.logical.And;
import kd.ai.nova.core.store.embedding.filter.logical.Not;
import kd.ai.nova.core.store.embedding.filter.logical.Or;

class VDBMetadataFilterMapperTest {

    @Test
    void mapsSupportedTreeToPrefixedVdbFilters() {
        // Uses each supported comparison once inside And/Or nodes three levels deep, so recursive
        // mapping is exercised at every depth.
        Filter filter = new And(
                new Or(new IsEqualTo("author", "ann"), new ContainsString("title", "java")),
                new And(
                        new Or(new IsGreaterThan("year", 2000), new IsGreaterThanOrEqualTo("rank", 1L)),
                        new And(new Or(new IsLessThan("price", 9.5), new IsLessThanOrEqualTo("pages", 300)),
                                new IsIn("tag", List.of("a", 2)))));

        // Every key gains the metadata. prefix, ContainsString becomes textMatch, IsIn's list is
        // spread into in, and each value keeps its Java type (2000 int, 1L long, 9.5 double).
        kd.ai.vdb.Filter expected = kd.ai.vdb.Filter.and(
                kd.ai.vdb.Filter.or(kd.ai.vdb.Filter.equal("metadata.author", "ann"),
                        kd.ai.vdb.Filter.textMatch("metadata.title", "java")),
                kd.ai.vdb.Filter.and(
                        kd.ai.vdb.Filter.or(kd.ai.vdb.Filter.gt("metadata.year", 2000),
                                kd.ai.vdb.Filter.gte("metadata.rank", 1L)),
                        kd.ai.vdb.Filter.and(
                                kd.ai.vdb.Filter.or(kd.ai.vdb.Filter.lt("metadata.price", 9.5),
                                        kd.ai.vdb.Filter.lte("metadata.pages", 300)),
                                kd.ai.vdb.Filter.in("metadata.tag", "a", 2))));

        // The whole tree is compared at once, so each And and Or must keep its children in their
        // original order.
        assertEquals(expected, VDBMetadataFilterMapper.map(filter));
    }

    @Test
    void unsupportedFilterAnywhereFailsTheMapping() {
        // eq is supported and reused throughout; IsNotEqualTo, IsNotIn and Not are the filters
        // expected to be rejected.
        Filter eq = new IsEqualTo("a", 1);
        Filter notEqual = new IsNotEqualTo("a", 1);
        Filter notIn = new IsNotIn("a", List.of(1));
        Filter not = new Not(eq);
        // Besides the three bare unsupported filters, each compound tree hides one unsupported
        // filter at a different depth and position.
        for (Filter filter : List.of(notEqual, notIn, not,
                new And(eq, new Or(eq, notEqual)),
                new Or(new And(notIn, eq), eq),
                new And(new Or(eq, eq), new And(eq, not)))) {
            // The mapping must throw rather than skip the unsupported child and map the rest.
            assertThrows(UnsupportedOperationException.class, () -> VDBMetadataFilterMapper.map(filter));
        }
    }
}
