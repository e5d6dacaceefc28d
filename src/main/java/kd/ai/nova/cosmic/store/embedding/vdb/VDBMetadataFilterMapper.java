/*
 * Translates a metadata filter tree into the vector database's Filter type. map dispatches on the
 * concrete filter class and recurses through And and Or, so the whole tree is converted in one
 * call. Each leaf key gets the metadata. prefix before it is handed to the matching database
 * filter. Filter types the mapper does not translate raise UnsupportedOperationException, and
 * because the recursion has no fallback, one such node anywhere in the tree fails the whole
 * mapping.
 */
package kd.ai.nova.cosmic.store.embedding.vdb;

import java.util.Collection;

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
import kd.ai.vdb.Filter;

/**
 * 将 Metadata Filter 映射为 VDB Filter 的工具类。
 */
class VDBMetadataFilterMapper {
    /**
     * Prepended to every leaf key, e.g. key author becomes the field name metadata.author.
     */
    private static final String METADATA_PREFIX = "metadata.";

    /**
     * Checks classes in a fixed order and returns from the first match; a null filter matches none
     * of them and fails with NullPointerException at getClass, while an unknown type reaches the
     * final throw.
     */
    static kd.ai.vdb.Filter map(kd.ai.nova.core.store.embedding.filter.Filter filter) {
        if (filter instanceof IsEqualTo) {
            return mapEqual((IsEqualTo) filter);
        } else if (filter instanceof IsNotEqualTo) {
            return mapNotEqual((IsNotEqualTo) filter);
        } else if (filter instanceof IsGreaterThan) {
            return mapGreaterThan((IsGreaterThan) filter);
        } else if (filter instanceof IsGreaterThanOrEqualTo) {
            return mapGreaterThanOrEqual((IsGreaterThanOrEqualTo) filter);
        } else if (filter instanceof IsLessThan) {
            return mapLessThan((IsLessThan) filter);
        } else if (filter instanceof IsLessThanOrEqualTo) {
            return mapLessThanOrEqual((IsLessThanOrEqualTo) filter);
        } else if (filter instanceof IsIn) {
            return mapIn((IsIn) filter);
        } else if (filter instanceof IsNotIn) {
            return mapNotIn((IsNotIn) filter);
        } else if (filter instanceof And) {
            return mapAnd((And) filter);
        } else if (filter instanceof Or) {
            return mapOr((Or) filter);
        } else if (filter instanceof Not) {
            return mapNot((Not) filter);
        } else if (filter instanceof ContainsString) {
            return mapContainsString((ContainsString) filter);
        }

        // Reached only when no branch above matched, naming the concrete class to show which
        // filter type has no mapping.
        throw new UnsupportedOperationException("Unsupported filter type: " + filter.getClass().getName());
    }

    private static kd.ai.vdb.Filter mapEqual(IsEqualTo isEqualTo) {
        String field = METADATA_PREFIX + isEqualTo.key();
        // The comparison value is passed through without conversion.
        return kd.ai.vdb.Filter.equal(field, isEqualTo.comparisonValue());
    }

    private static kd.ai.vdb.Filter mapNotEqual(IsNotEqualTo isNotEqualTo) {
        // 不支持 notEqual，抛出异常让用户知道这个操作不被支持
        throw new UnsupportedOperationException("IsNotEqualTo filter is not directly supported by VDB. Consider using a combination of other filters.");
    }

    /**
     * The four range mappers share this shape: prefix the key, then pass the value unchanged to
     * gt, gte, lt or lte.
     */
    private static kd.ai.vdb.Filter mapGreaterThan(IsGreaterThan isGreaterThan) {
        String field = METADATA_PREFIX + isGreaterThan.key();
        return kd.ai.vdb.Filter.gt(field, isGreaterThan.comparisonValue());
    }

    private static kd.ai.vdb.Filter mapGreaterThanOrEqual(IsGreaterThanOrEqualTo isGreaterThanOrEqualTo) {
        String field = METADATA_PREFIX + isGreaterThanOrEqualTo.key();
        return kd.ai.vdb.Filter.gte(field, isGreaterThanOrEqualTo.comparisonValue());
    }

    private static kd.ai.vdb.Filter mapLessThan(IsLessThan isLessThan) {
        String field = METADATA_PREFIX + isLessThan.key();
        return kd.ai.vdb.Filter.lt(field, isLessThan.comparisonValue());
    }

    private static kd.ai.vdb.Filter mapLessThanOrEqual(IsLessThanOrEqualTo isLessThanOrEqualTo) {
        String field = METADATA_PREFIX + isLessThanOrEqualTo.key();
        return kd.ai.vdb.Filter.lte(field, isLessThanOrEqualTo.comparisonValue());
    }

    private static kd.ai.vdb.Filter mapIn(IsIn isIn) {
        String field = METADATA_PREFIX + isIn.key();
        // An empty collection becomes an empty array, which is still passed to in.
        Collection<?> values = isIn.comparisonValues();
        // VDB 的 in 方法接受可变参数，需要将集合转换为数组
        return kd.ai.vdb.Filter.in(field, values.toArray());
    }

    private static kd.ai.vdb.Filter mapNotIn(IsNotIn isNotIn) {
        // 不支持 notIn
        throw new UnsupportedOperationException("IsNotIn filter is not directly supported by VDB. Consider using a combination of other filters.");
    }

    private static kd.ai.vdb.Filter mapAnd(And and) {
        // Maps the left operand before the right, so an unsupported node on the left fails first;
        // both sides must map for the combined filter to exist.
        kd.ai.vdb.Filter left = map(and.left());
        kd.ai.vdb.Filter right = map(and.right());
        return kd.ai.vdb.Filter.and(left, right);
    }

    /**
     * Same recursion as mapAnd, combining the two mapped operands with or; deep nesting recurses
     * once per level.
     */
    private static kd.ai.vdb.Filter mapOr(Or or) {
        kd.ai.vdb.Filter left = map(or.left());
        kd.ai.vdb.Filter right = map(or.right());
        return kd.ai.vdb.Filter.or(left, right);
    }

    private static kd.ai.vdb.Filter mapNot(Not not) {
        // 不支持 not
        throw new UnsupportedOperationException("Not filter is not directly supported by VDB. Consider using a combination of other filters.");
    }

    /**
     * ContainsString is mapped to textMatch on the prefixed field, with the value passed
     * unchanged.
     */
    private static kd.ai.vdb.Filter mapContainsString(ContainsString containsString) {
        String field = METADATA_PREFIX + containsString.key();
        return kd.ai.vdb.Filter.textMatch(field, containsString.comparisonValue());
    }
}
