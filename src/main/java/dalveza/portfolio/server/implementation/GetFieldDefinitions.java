/*
 * Returns a catalog's field definitions, either all of them or only those whose system names were
 * requested, with searchable and sortable flags set and predefined values filled in. invoke
 * validates the catalog and the session, then hands off to the static invoke_unchecked, which
 * other callers can use to skip those checks. invoke_unchecked reads every definition for the
 * catalog's internal id, then filters and adjusts each one and collects the kept ones in a set. It
 * then runs one or two populatePredefinedValues passes on a new DB before returning the set.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetFieldDefinitions implements Invocable<Collection<FieldDefinition>>
{
	private static final Logger log = LoggerFactory.getLogger(GetFieldDefinitions.class);

	String sessionId;
	String catalogId;
	String[] fieldNames;
	/**
	 * invoke_unchecked unboxes this value in an if, so it must be non-null.
	 */
	Boolean getPredefinedValues;
	
	public GetFieldDefinitions(String sessionId, String catalogId, String[] fieldNames, Boolean getPredefinedValues)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.fieldNames = fieldNames;
		this.getPredefinedValues = getPredefinedValues;
	}

	@Override
	public Collection<FieldDefinition> invoke() throws DamEspException
	{
		log.debug("GetFieldDefinitions invoked.");
		// The catalog is validated before the session check that is scoped to it.
		ImplementationUtils.checkValidCatalog(catalogId);
		ImplementationUtils.checkSessionId(sessionId, catalogId);
		return GetFieldDefinitions.invoke_unchecked(catalogId, fieldNames, getPredefinedValues);
	}

	public static Collection<FieldDefinition> invoke_unchecked(String catalogId, String[] fieldNames, Boolean getPredefinedValues) throws DamEspException
	{
		// A set, so the result does not keep the order of the database list.
		Set<FieldDefinition> fieldDefs = new HashSet<FieldDefinition>();
		List<FieldDefinition> defs = null;
		DB db = new DB();
		try
		{
			// Every failure here, including a catalog lookup in the cache, is reported as
			// UnexpectedError with the cause attached.
			defs = db.getFieldDefinitions(Cache.getCachedCatalogInfo(catalogId).internalId);
		}
		catch (Exception e)
		{
			throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve field definitions from database", e);
		}
		if (null != defs)
		{
			for (FieldDefinition f : defs)
			{
				// filter out fields that don't apply to this platform, or aren't requested
				if (f.getSystemName().equals("Mac Alias"))
				{
					continue;
				}
				// A null or empty fieldNames keeps every field. Otherwise the system name must
				// equal a requested name exactly, so ["Keywords"] keeps only the field named
				// "Keywords" and "keywords" matches nothing.
				if ((null != fieldNames) && (fieldNames.length > 0))
				{
				    Boolean found = false;
				    for (String requestedField : fieldNames)
				    {
				        if (f.getSystemName().equals(requestedField))
				        {
				            found = true;
				            break;
				        }
				    }
				    //if it had a set of field names specified, and it wasn't found in the list, don't process it just continue.
                    if (!found)
                    {
                        continue;
                    }
				}
				
				dalveza.portfolio.server.implementation.ImplementationUtils.addLocalizedNames(f);
				String catalogName = null;
				// The catalog info is read again for each field. A null result aborts the whole
				// call, even when earlier fields were already accepted.
				Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogId);
				if (info != null)
				{
					catalogName = info.catalogName;
					// some field types are neither searchable nor sortable
					f.setSearchable((f.getType() != 6) && 
							(f.getType() != 8) && 
							(f.getType() != 9) &&
							(f.getType() != 99));
					// A field is sortable only if it is searchable, single-valued and not type 5.
					// A single-valued type 5 field is therefore searchable but not sortable.
					f.setSortable((f.isSearchable() && (false == f.isMultivalued()) && (5 != f.getType())));
					// Only the Keywords field is re-sorted with the catalog's collation, and only
					// when it has at least one predefined value.
					if ((f.getPredefinedValues() != null) && (f.getPredefinedValues().size() > 0) && (f.getSystemName().equals("Keywords")))
					{
						List<String> sortedVals = dalveza.portfolio.server.manager.ManagerUtils.sortListWithCatalogCollation(f.getPredefinedValues(), catalogName);
						f.setPredefinedValues(sortedVals);
					}
					if ("Bit Depth".equals(f.getSystemName()))
					{
						f.setExtractable(false);
					}
					fieldDefs.add(f);
				}
				else
				{
					throw new DamEspException(FaultCode.UnexpectedError, "unable to get catalog name");
				}
			}
		}
		db = new DB();
		try
		{
			// The pass with false runs only on request. The pass with true always runs, even when
			// getPredefinedValues is false.
			if (getPredefinedValues)
			{
				db.populatePredefinedValues(fieldDefs, false);
			}
			db.populatePredefinedValues(fieldDefs, true);
		}
		catch (Exception e)
		{
			
			// The error is logged here because the rethrown exception replaces its message.
			log.error(e.getMessage(), e);
			
			throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve predefined values from database", e);
		}
		return fieldDefs;
	}
}
