CREATE <#if temporary>TEMPORARY </#if>TABLE ${dest_table} AS
SELECT rank, status, page_id, links_to FROM (
    SELECT @rownum := IF(@prev = page_id, @rownum, @rownum + 1) AS rank, status, page_id, links_to, @prev := page_id AS prev
    FROM (
        SELECT page_id, links_to, IF(COUNT(*) > 1, 1, MIN(src)) AS status
        FROM (
            SELECT page_id, links_to, 2 AS src FROM ${truth_table1}
            UNION
            SELECT page_id, links_to, 3 AS src FROM ${truth_table2}
        ) u
        GROUP BY page_id, links_to
    ) g
    ORDER BY page_id, links_to
) r
